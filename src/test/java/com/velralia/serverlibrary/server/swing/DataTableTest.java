/*
 * Builds a four-column model, with a first column of width 0, and two rows holding strings, a date
 * and a decimal. It then checks the HTML and JSON that the table widgets make from them. HTML
 * output is parsed with Jsoup and checked element by element, so attribute order and spacing do
 * not matter. Tests cover the static WDVTTable with a total row, the WAJaxTable DataTables script
 * and its ajax data, and month/day/year date parsing in WDBObjectManager.
 */
package com.velralia.serverlibrary.server.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.dbobject.WDBObjectManager;
import com.velralia.sharelibrary.datatableview.DataTableColumnModel;
import com.velralia.sharelibrary.datatableview.DataVectorTable;
import com.velralia.sharelibrary.db.dbobject.DBDate;
import com.velralia.sharelibrary.db.dbobject.DBDecimal;
import com.velralia.sharelibrary.db.dbobject.DBString;
import com.velralia.sharelibrary.support.Alignment;

import exc.GException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.jupiter.api.Test;

class DataTableTest
{
	private static DataTableColumnModel model()
	{
		DataTableColumnModel model=new DataTableColumnModel();
		// Width 0 hides the column: the HTML table keeps its value only in a hidden input, and the
		// ajax script lists index 0 as not visible and not searchable.
		model.addColumn("id","ID",0,Alignment.Left,DBString.class);
		model.addColumn("item","Item",100,Alignment.Left,DBString.class);
		model.addColumn("day","Date",80,Alignment.Center,DBDate.class);
		// Alignment becomes the header's align attribute in WDVTTable and a text-align style in
		// WAJaxTable.
		model.addColumn("price","Price",80,Alignment.Right,DBDecimal.class);
		return model;
	}

	private static DataVectorTable table() throws Exception
	{
		DataVectorTable table=new DataVectorTable(model());
		table.addRow(new DBString("1"),new DBString("Tea"),WDBObjectManager.getDBDate("02/01/2026"),new DBDecimal(10.5));
		// The markup in this item checks escaping: the HTML table shows it as text, and the ajax
		// data escapes it unless StringDisplay.Normal is asked for.
		table.addRow(new DBString("2"),new DBString("Cake <b>"),WDBObjectManager.getDBDate("01/15/2026"),new DBDecimal(1200));
		return table;
	}

	@Test
	void buildsHTMLTableWithHiddenColumnAndTotalRow() throws Exception
	{
		// The list names the columns that get a total in the footer; here only price does.
		Element html=Jsoup.parse(new WDVTTable("sales",table(),List.of("price")).outerHtml()).getElementById("sales");

		Elements headers=html.select("thead th");
		assertEquals("ID",headers.get(0).selectFirst("input[type=hidden]").val());
		assertEquals("Item",headers.get(1).text());
		assertEquals("center",headers.get(2).selectFirst("p").attr("align"));
		assertEquals("right",headers.get(3).selectFirst("p").attr("align"));

		Elements rows=html.select("tbody tr");
		assertEquals(2,rows.size());
		assertEquals("2",rows.get(1).selectFirst("td input[type=hidden]").val());
		assertEquals("Cake <b>",rows.get(1).select("td").get(1).text());
		// Dates read as month/day/year are shown as day/month/year.
		assertEquals("15/01/2026",rows.get(1).select("td").get(2).text());
		// Decimals are shown with thousands separators and two places.
		assertEquals("1,200.00",rows.get(1).select("td").get(3).text());

		Elements totals=html.select("tfoot td");
		// The label sits in the third footer cell, just before price, and the other cells stay
		// empty; the price total is 10.5 + 1200 = 1,210.50.
		assertEquals("รวม",totals.get(2).text());
		assertEquals("1,210.50",totals.get(3).text());
		assertEquals("",totals.get(1).text());

		Element empty=Jsoup.parse(new WDVTTable("none",new DataVectorTable(model()),List.of("price")).outerHtml()).getElementById("none");
		// With no rows the total is still written as 0.00, and the body has no rows.
		assertEquals("0.00",empty.select("tfoot td").get(3).text());
		assertTrue(empty.select("tbody tr").isEmpty());
	}

	@Test
	void ajaxTableWritesDataTablesScriptAndHeaders() throws Exception
	{
		WAJaxTable ajax=new WAJaxTable("grid","/data/grid",model());
		Element html=Jsoup.parse(ajax.outerHtml()).getElementById("grid");
		assertEquals("table table-striped table-bordered",html.className());
		String strScript=html.selectFirst("script").data();
		assertTrue(strScript.contains("$('#grid').DataTable( {"),strScript);
		assertTrue(strScript.contains("\"ajax\": \"/data/grid\","),strScript);
		// A date column gets an object that shows "display" and sorts by "sortstring"; other
		// columns name their key directly, and entries are joined by a comma and a newline.
		assertTrue(strScript.contains("\"columns\": [{\"data\": \"id\"},\n{\"data\": \"item\"},\n{\"data\": {_: \"day.display\", sort: \"day.sortstring\"}},\n{\"data\": \"price\"}]"),strScript);
		// Only the width-0 column is listed here.
		assertTrue(strScript.contains("\"columnDefs\": [{\"targets\": [0], \"visible\": false, \"searchable\": false}]"),strScript);
		assertEquals("text-align:right",html.select("thead th").get(3).attr("style"));
		assertEquals(1,html.select("tfoot").size());

		Element dialog=Jsoup.parse(new WDialogSelectorMaster("/data/select",model()).outerHtml()).getElementById("SelectorMaster");
		// The selector dialog has the same headers but no script.
		assertTrue(dialog.select("script").isEmpty());
		assertEquals("Item",dialog.select("thead th").get(1).text());

		// A model with no columns is refused with GException.
		assertThrows(GException.class,() -> new WAJaxTable("bad","/data",new DataTableColumnModel()));
	}

	@Test
	void ajaxDataGivesRowsWithDateDisplayAndSortText() throws Exception
	{
		JSONObject json=new JSONObject(WAJaxTable.getAjaxData(table()));
		// getAjaxData without a draw number reports draw 1, and recordsTotal is the row count.
		assertEquals(1,json.getInt("draw"));
		assertEquals(2,json.getInt("recordsTotal"));
		JSONArray data=json.getJSONArray("data");
		assertEquals("Tea",data.getJSONObject(0).getString("item"));
		assertEquals("01/02/2026",data.getJSONObject(0).getJSONObject("day").getString("display"));
		// The sort string is year, month and day digits, so sorting it as text matches date order.
		assertEquals("20260201",data.getJSONObject(0).getJSONObject("day").getString("sortstring"));
		assertEquals("Cake &lt;b&gt;",data.getJSONObject(1).getString("item"));
		assertEquals("Cake <b>",new JSONObject(WAJaxTable.getAjaxData(table(),WTable.StringDisplay.Normal)).getJSONArray("data").getJSONObject(1).getString("item"));

		// The column-index form keys each value by its column position as a string and uses the
		// given number as draw.
		JSONObject byIndex=new JSONObject(WAJaxTable.getAjaxData_ColumnIndex(table(),4));
		assertEquals(4,byIndex.getInt("draw"));
		assertEquals("1,200.00",byIndex.getJSONArray("data").getJSONObject(1).getString("3"));
		assertEquals("20260115",byIndex.getJSONArray("data").getJSONObject(1).getJSONObject("2").getString("sortstring"));

		JSONObject empty=new JSONObject(WAJaxTable.getAjaxData(new DataVectorTable(model())));
		assertEquals(0,empty.getInt("recordsTotal"));
		assertTrue(empty.getJSONArray("data").isEmpty());
	}

	@Test
	void readsMonthDayYearDates() throws Exception
	{
		DBDate date=WDBObjectManager.getDBDate("12/31/2026");
		assertEquals("31/12/2026",date.getString());
		assertEquals("20261231",date.getSortString());
		// An impossible day and a year-first format both throw rather than being adjusted.
		assertThrows(GException.class,() -> WDBObjectManager.getDBDate("02/30/2026"));
		assertThrows(GException.class,() -> WDBObjectManager.getDBDate("2026-12-31"));
	}
}
