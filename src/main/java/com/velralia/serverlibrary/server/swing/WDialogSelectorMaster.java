/*
 * Adapts WAJaxTable for the selector dialog, passing the fixed name "SelectorMaster" and supplying
 * an empty Ajax script.
 */
package com.velralia.serverlibrary.server.swing;

import com.velralia.sharelibrary.datatableview.DataTableColumnModel;

import exc.GException;

public class WDialogSelectorMaster extends WAJaxTable {


    public WDialogSelectorMaster(String strID, DataTableColumnModel model) throws GException {
        super("SelectorMaster",strID,model);
    }






    @Override
    protected String getAjaxScript() throws GException {
        return "";
    }


}
