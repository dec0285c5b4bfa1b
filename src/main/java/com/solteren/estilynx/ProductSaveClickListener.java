/*
 * Handles the previous, next and close buttons of the product edit dialog. It reads the form into
 * a DataStore.SpecLine and passes it to the save listener. It then moves the shared
 * DialogHelper.productIndex and refills the form. When the name field is blank it first asks
 * whether to save, discard or go back. Save and discard go to SaveDialogListener and
 * DiscardDialogListener, which repeat the same navigation using this object's fields.
 */
package com.solteren.estilynx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.solteren.estilynx.free.R;
import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;

final class ProductSaveClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    final View focusTarget;
    final View formView;
    /**
     * Selects add mode: prev saves and starts another entry, and next only closes the dialog.
     */
    final Boolean isNewProduct;
    final Button nextButton;
    final Button prevButton;
    final Button closeButton;

    final DialogHelper.ProductSaveListener saveListener;

    ProductSaveClickListener(Boolean isNewProduct, Button nextButton, AlertDialog dialog, View focusTarget, View formView, Button prevButton, Button closeButton, DialogHelper.ProductSaveListener saveListener) {
        this.isNewProduct = isNewProduct;
        this.nextButton = nextButton;
        this.dialog = dialog;
        this.focusTarget = focusTarget;
        this.formView = formView;
        this.prevButton = prevButton;
        this.closeButton = closeButton;
        this.saveListener = saveListener;
    }

    @Override
    public void onClick(final View clickedView) {
        // In add mode the next button closes the dialog without reading or saving the form.
        if (this.isNewProduct.booleanValue() && clickedView.equals(this.nextButton)) {
            DialogHelper.closeDialogAndFocus(this.dialog, this.focusTarget);
            return;
        }
        // The prompt appears in add mode, or when editing a product whose lastProductName is
        // non-empty. An already unnamed product is saved without asking. A name made only of
        // whitespace that trim() removes counts as blank.
        if (DialogHelper.getTextOf(this.formView.findViewById(R.id.p_name_edit)).trim().length() == 0 && (this.isNewProduct.booleanValue() || DialogHelper.lastProductName.length() != 0)) {
            AlertDialog.Builder builder = MessageHelper.createAlertBuilder(AppActivity.getInstance(), null, "品名が未入力です。空欄として保存しますか？", -1);
            builder.setNeutralButton("破棄する", new DiscardDialogListener(this, clickedView));
            builder.setNegativeButton("戻る", null);
            builder.setPositiveButton("保存する", new SaveDialogListener(this, clickedView));
            // F2 on the prompt is passed to handleF2KeyOnDialog with the product dialog, not the
            // prompt.
            builder.show().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return DialogHelper.handleF2KeyOnDialog(ProductSaveClickListener.this.dialog, keyCode, event);
                }
            });
            // Nothing is saved yet; the chosen prompt button saves or discards later.
            return;
        }
        DataStore.SpecLine spec = new DataStore.SpecLine();
        spec.productName = StringHelper.trimFullWidth(DialogHelper.getTextOf(this.formView.findViewById(R.id.p_name_edit)));
        spec.specification = DialogHelper.getTextOf(this.formView.findViewById(R.id.p_spec_edit));
        spec.setPrice(DialogHelper.getTextOf(this.formView.findViewById(R.id.p_price_edit)));
        spec.setQuantity(DialogHelper.getTextOf(this.formView.findViewById(R.id.p_quantity_edit)));
        spec.taxRate = StringHelper.parseInt(DialogHelper.getTextOf(this.formView.findViewById(R.id.p_tax_edit)));
        // Spinner positions shift down by one, so position 0 becomes taxMode -1 and position 2
        // becomes 1.
        spec.taxMode = ((Spinner) this.formView.findViewById(R.id.p_tax_spinner)).getSelectedItemPosition() - 1;
        spec.unit = DialogHelper.getTextOf(this.formView.findViewById(R.id.p_unit_edit));
        spec.description = DialogHelper.getTextOf(this.formView.findViewById(R.id.p_description_edit));
        spec.date = StringHelper.trimFullWidth(DialogHelper.getTextOf(this.formView.findViewById(R.id.p_date_edit)));
        // The index passed is the one before the navigation below changes it.
        this.saveListener.onProductSave(spec, DialogHelper.productIndex, this.isNewProduct);
        if (clickedView.equals(this.prevButton)) {
            if (this.isNewProduct.booleanValue()) {
                // A negative index stays as it is; otherwise it advances, e.g. 2 becomes 3, before
                // the form is refilled with -1.
                if (DialogHelper.productIndex >= 0) {
                    DialogHelper.productIndex++;
                }
                DialogHelper.fillProductFields(this.formView, -1);
                MessageHelper.showToast("追加しました", Boolean.TRUE, Toast.LENGTH_SHORT);
                return;
            }
            DialogHelper.productIndex--;
            DialogHelper.fillProductFields(this.formView, DialogHelper.productIndex);
            // Buttons follow the new index: with 5 specs, moving back to index 4 enables prev and
            // next, since 4 < 5.
            this.prevButton.setEnabled(DialogHelper.productIndex > 0);
            this.nextButton.setEnabled(DialogHelper.productIndex < DataStore.currentDocument.specs.size());
        } else if (clickedView.equals(this.nextButton)) {
            DialogHelper.productIndex++;
            DialogHelper.fillProductFields(this.formView, DialogHelper.productIndex);
            this.prevButton.setEnabled(DialogHelper.productIndex > 0);
            this.nextButton.setEnabled(DialogHelper.productIndex < DataStore.currentDocument.specs.size() - 1);
        } else if (clickedView.equals(this.closeButton)) {
            DialogHelper.closeDialogAndFocus(this.dialog, this.focusTarget);
        }
    }
}
