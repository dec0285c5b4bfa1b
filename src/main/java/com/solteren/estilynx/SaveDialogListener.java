/*
 * Handles the save button of the blank-name prompt from ProductSaveClickListener. The form is read
 * into a SpecLine and saved the same way that listener does, then the dialog moves according to
 * the originally clicked button. Form, buttons, add mode and DialogHelper.productIndex all come
 * from the outer listener, so the two copies of this sequence must change together.
 */
package com.solteren.estilynx;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.solteren.estilynx.free.R;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;

class SaveDialogListener implements DialogInterface.OnClickListener {
    final View clickedView;
    final ProductSaveClickListener outer;

    SaveDialogListener(ProductSaveClickListener outer, View clickedView) {
        this.outer = outer;
        this.clickedView = clickedView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DataStore.SpecLine spec = new DataStore.SpecLine();
        // Here the name is saved even though it is blank, after trimFullWidth; the prompt appears
        // only for a blank name.
        spec.productName = StringHelper.trimFullWidth(DialogHelper.getTextOf(outer.formView.findViewById(R.id.p_name_edit)));
        spec.specification = DialogHelper.getTextOf(outer.formView.findViewById(R.id.p_spec_edit));
        spec.setPrice(DialogHelper.getTextOf(outer.formView.findViewById(R.id.p_price_edit)));
        spec.setQuantity(DialogHelper.getTextOf(outer.formView.findViewById(R.id.p_quantity_edit)));
        spec.taxRate = StringHelper.parseInt(DialogHelper.getTextOf(outer.formView.findViewById(R.id.p_tax_edit)));
        spec.taxMode = ((Spinner) outer.formView.findViewById(R.id.p_tax_spinner)).getSelectedItemPosition() - 1;
        spec.unit = DialogHelper.getTextOf(outer.formView.findViewById(R.id.p_unit_edit));
        spec.description = DialogHelper.getTextOf(outer.formView.findViewById(R.id.p_description_edit));
        spec.date = StringHelper.trimFullWidth(DialogHelper.getTextOf(outer.formView.findViewById(R.id.p_date_edit)));
        // Uses the index current when the original button was clicked, because showing the prompt
        // did not change it.
        outer.saveListener.onProductSave(spec, DialogHelper.productIndex, outer.isNewProduct);
        if (clickedView.equals(outer.prevButton)) {
            if (outer.isNewProduct.booleanValue()) {
                if (DialogHelper.productIndex >= 0) {
                    DialogHelper.productIndex++;
                }
                DialogHelper.fillProductFields(outer.formView, -1);
                MessageHelper.showToast("追加しました", Boolean.TRUE, Toast.LENGTH_SHORT);
                return;
            }
            DialogHelper.productIndex--;
            DialogHelper.fillProductFields(outer.formView, DialogHelper.productIndex);
            outer.prevButton.setEnabled(DialogHelper.productIndex > 0);
            outer.nextButton.setEnabled(DialogHelper.productIndex < DataStore.currentDocument.specs.size());
        } else if (clickedView.equals(outer.nextButton)) {
            DialogHelper.productIndex++;
            DialogHelper.fillProductFields(outer.formView, DialogHelper.productIndex);
            outer.prevButton.setEnabled(DialogHelper.productIndex > 0);
            // Moving forward, next stays enabled only while the new index is below size - 1; with
            // 5 specs, index 4 disables it.
            outer.nextButton.setEnabled(DialogHelper.productIndex < DataStore.currentDocument.specs.size() - 1);
        } else if (clickedView.equals(outer.closeButton)) {
            DialogHelper.closeDialogAndFocus(outer.dialog, outer.focusTarget);
        }
    }
}
