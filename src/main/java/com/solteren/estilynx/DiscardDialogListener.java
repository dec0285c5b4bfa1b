/*
 * Handles the discard button of the blank-name prompt built by ProductSaveClickListener. The form
 * edits are dropped and the dialog moves as the originally clicked button asked, reading buttons,
 * form and add mode from that listener.
 */
package com.solteren.estilynx;

import android.content.DialogInterface;
import android.view.View;

class DiscardDialogListener implements DialogInterface.OnClickListener {
    final View clickedView;
    final ProductSaveClickListener outer;

    DiscardDialogListener(ProductSaveClickListener outer, View clickedView) {
        this.outer = outer;
        this.clickedView = clickedView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (clickedView.equals(outer.prevButton)) {
            // In add mode there is no product to step back to, so the form is just refilled with
            // index -1, the same call used after adding a product.
            if (outer.isNewProduct.booleanValue()) { DialogHelper.fillProductFields(outer.formView, -1); return; }
            DialogHelper.productIndex -= 1;
            DialogHelper.fillProductFields(outer.formView, DialogHelper.productIndex);
            outer.prevButton.setEnabled(DialogHelper.productIndex > 0);
            outer.nextButton.setEnabled(DialogHelper.productIndex < DataStore.currentDocument.specs.size());
        } else if (clickedView.equals(outer.nextButton)) {
            DialogHelper.productIndex += 1;
            DialogHelper.fillProductFields(outer.formView, DialogHelper.productIndex);
            outer.prevButton.setEnabled(DialogHelper.productIndex > 0);
            outer.nextButton.setEnabled(DialogHelper.productIndex < DataStore.currentDocument.specs.size() - 1);
        } else if (clickedView.equals(outer.closeButton)) {
            DialogHelper.closeDialogAndFocus(outer.dialog, outer.focusTarget);
        }
    }
}
