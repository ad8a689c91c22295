/*
 * Builds widgets, renders them with outerHtml and checks the HTML that comes out. Most checks
 * parse that HTML back with Jsoup and look up elements by id, so attribute order and line breaks
 * do not matter. The table, the exact link and the parsed-section checks compare whole strings
 * after flat removes the pretty-printing. The last test checks HtmlManager.textToHTML on its own.
 */
package com.velralia.serverlibrary.server.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralia.serverlibrary.server.manager.HtmlManager;
import com.velralia.sharelibrary.db.dbobject.DBBoolean;
import com.velralia.sharelibrary.db.dbobject.DBDecimal;
import com.velralia.sharelibrary.db.dbobject.DBString;
import com.velralia.sharelibrary.support.Alignment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

class WidgetTest
{
	/**
	 * Removes each line break and the indentation after it, so pretty-printed output compares as
	 * one line; a space that follows no line break stays.
	 */
	private static String flat(GElement element)
	{
		return element.outerHtml().replaceAll("\\n\\s*","");
	}

	@Test
	void buildsFormAndTableWidgets() throws Exception
	{
		WDiv div=new WDiv("form");
		WLabel label=new WLabel("lbl");
		label.append("Name");
		div.append(label);
		WInputText input=new WInputText("name","name");
		input.setText(new DBString("Ann"));
		div.append(input);
		WHiddenValue hidden=new WHiddenValue("id");
		hidden.setValue(new DBDecimal(5));
		div.append(hidden);
		WCheckBox check=new WCheckBox("agree","agree");
		check.setSelected(new DBBoolean(true));
		div.append(check);
		WComboBox combo=new WComboBox("city");
		combo.addSelectOption("1","Nan");
		combo.addSelectOption("2","Pai");
		combo.setSelectedValue("2");
		div.append(combo);
		div.append(new WButton("save","<i>Save</i>","send()"));
		WALink link=new WALink_NewTab("help");
		link.setLink("/help","Help");
		div.append(link);
		WPElement paragraph=new WPElement("note");
		paragraph.append(new DBString("a < b"));
		div.append(paragraph);
		WScript script=new WScript();
		script.addScript("init()");
		script.addScript("  ");
		div.append(script);

		// Lookups go through the parsed form element, so each widget must keep the id it was built
		// with.
		Element form=Jsoup.parse(div.outerHtml()).getElementById("form");
		assertEquals("Name",form.getElementById("lbl").text());
		assertEquals("text",form.getElementById("name").attr("type"));
		assertEquals("Ann",form.getElementById("name").val());
		assertEquals("hidden",form.getElementById("id").attr("type"));
		// DBDecimal(5) is shown with two decimals, as "5.00".
		assertEquals("5.00",form.getElementById("id").val());
		assertTrue(form.getElementById("agree").hasAttr("checked"));
		assertEquals("2",form.selectFirst("#city option[selected]").val());
		assertEquals("send()",form.getElementById("save").attr("onclick"));
		assertEquals("Save",form.selectFirst("#save > i").text());
		// An exact string, because the new-tab link sets several attributes: the pointer style,
		// target _blank and href, in that order.
		assertEquals("<a id=\"help\" style=\"cursor: pointer;\" target=\"_blank\" href=\"/help\">Help</a>",form.getElementById("help").outerHtml());
		assertEquals("a < b",form.getElementById("note").text());
		assertEquals("init();",form.selectFirst("script").data().trim());

		WTable table=new WTable("grid");
		WTHeader header=new WTHeader();
		header.addColumn("Item");
		header.addColumn("Price",Alignment.Right);
		// A hidden column still renders its caption; only a hidden attribute is added to its th.
		header.addColumn_Hidden("Code",Alignment.Center);
		table.setHeaderColumn(header);
		WTBody body=new WTBody();
		WTR row=new WTR("r1");
		row.addTD(new DBString("Tea"));
		row.addTD(new DBDecimal(1234.5),Alignment.Right);
		row.addTD(new DBString(""),Alignment.Center);
		body.addTR(row);
		table.setBody(body);
		WTFooter footer=new WTFooter();
		footer.addTR(new WTR("total"));
		table.setFooter(footer);
		// Header cells align with a text-align style and body cells with an align attribute, and
		// left is the default for both. 1234.5 renders as "1,234.50", an empty DBString gives an
		// empty cell, and a footer row with no cells gives an empty tr.
		assertEquals("<table id=\"grid\"><thead><tr><th style=\"text-align:left\">Item</th><th style=\"text-align:right\">Price</th>"
				+"<th style=\"text-align:center\" hidden>Code</th></tr></thead><tbody><tr id=\"r1\"><td align=\"left\">Tea</td>"
				+"<td align=\"right\">1,234.50</td><td align=\"center\"></td></tr></tbody><tfoot><tr id=\"total\"></tr></tfoot></table>",flat(table));
	}

	@Test
	void selectMasterLaysOutCaptionValueAndButtons()
	{
		WSelectMaster master=new WSelectMaster("box","Customer","CustomerID","/select/customer");
		Element div=Jsoup.parse(master.outerHtml()).getElementById("box");
		assertEquals("controls",div.className());
		assertEquals("Customer",div.selectFirst("label").text());
		assertEquals("hidden",div.getElementById("CustomerID").attr("type"));
		assertEquals("CustomerID",div.getElementById("CustomerID").attr("name"));
		assertTrue(div.getElementById("txtCustomerID").hasAttr("readonly"));
		// The field name and the URL are quoted into the onclick calls; the read-only text field's
		// id is the field name with "txt" in front.
		assertEquals("buildSelectorMaster('CustomerID', '/select/customer')",div.getElementById("btnSelect").attr("onclick"));
		assertEquals("deleteSelected('CustomerID')",div.getElementById("btnClear").attr("onclick"));
	}

	@Test
	void elementRulesForIdStyleAndLookups()
	{
		GElement element=new GElement("div","  box  ");
		assertEquals("<div id=\"box\"></div>",element.outerHtml());
		element.setID(" ");
		assertEquals("<div></div>",element.outerHtml());

		element.attr("style","color:red; display:block");
		// Per the asserted strings, the old display declaration is dropped but the space before it
		// stays. "color:red; display:block" becomes "color:red;  display: none", and the next swap
		// adds a third space. A style with no semicolon first gains "; ".
		element.setStyleDisplay_None();
		assertEquals("color:red;  display: none",element.m_element.attr("style"));
		element.setStyleDisplay_Block();
		assertEquals("color:red;   display: block",element.m_element.attr("style"));
		element.attr("style","color:red");
		element.setStyleDisplay_None();
		assertEquals("color:red; display: none",element.m_element.attr("style"));
		element.attr("style","color:blue");
		element.setStyleDisplay_Block();
		assertEquals("color:blue; display: block",element.m_element.attr("style"));
		element.setEnable(false);
		assertTrue(element.m_element.hasAttr("disabled"));
		element.setEnable(true);
		assertTrue(!element.m_element.hasAttr("disabled"));

		element.append("<p class=\"x\">1</p><p class=\"x\">2</p>");
		// The index counts matches from zero; index 2 of two matches gives null.
		assertEquals("2",element.getElementsByAttributeValue("class","x",1).getInnerText());
		assertNull(element.getElementsByAttributeValue("class","x",2));
		// The copy is deep: text appended to it leaves the original's text unchanged, and "<b>" is
		// added as literal text, not as an element.
		GElement copy=element.clone();
		copy.appendText("<b>");
		assertEquals("1 2",element.getInnerText());
		assertEquals("1 2 <b>",copy.getInnerText());

		// The section is taken out of the surrounding markup and its id "s" is replaced with
		// "main"; the outer div does not appear.
		GElement fromHTML=new GElement("main",new OuterHTML("section","<div><section id=\"s\"><p>in</p></section></div>"));
		assertEquals("<section id=\"main\"><p>in</p></section>",flat(fromHTML));
	}

	@Test
	void comboBoxSkipsRepeatedValuesAndSelectsParsedOptions() throws Exception
	{
		WComboBox combo=new WComboBox("c");
		combo.addSelectOption("1","One");
		// A repeated value is skipped, so only one option remains.
		combo.addSelectOption("1","Uno");
		assertEquals(1,combo.m_element.getElementsByTag("option").size());
		// A value that no option has leaves no option selected.
		combo.setSelectedValue("9");
		assertTrue(combo.m_element.select("option[selected]").isEmpty());

		WComboBox parsed=new WComboBox(Jsoup.parse("<select><option value=\"a\">Apple</option><option value=\"b\">Banana</option></select>").selectFirst("select"));
		// Matches the option by its shown text, here "Banana", and selects its value "b".
		parsed.setSelectedCaption(new DBString("Banana"));
		assertEquals("b",parsed.m_element.selectFirst("option[selected]").val());
	}

	@Test
	void textToHTMLEscapesSpacesAndLineBreaks()
	{
		assertEquals("",HtmlManager.textToHTML(null));
		assertEquals("a&nbsp;&amp;&nbsp;&lt;b&gt;&quot;",HtmlManager.textToHTML("a & <b>\""));
		// "\r\n", "\n" and a lone "\r" each become one <br>, so "\r\r" gives two. The final "\r"
		// adds nothing at the end.
		assertEquals("1<br>2<br>3<br><br>4",HtmlManager.textToHTML("1\r\n2\n3\r\r4\r"));
	}
}
