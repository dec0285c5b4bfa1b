/*
 * Holds the app's shared state and its JSON persistence for documents made of priced spec lines:
 * global settings, customer and product lists, and the document being edited with a saved
 * snapshot, all as static fields. Settings, customers, products and documents are read from and
 * written to JSON files. On read, missing fields fall back to defaults; on write, blank values are
 * left out. Document.recalculate turns spec lines into a subtotal, per-rate tax buckets and a
 * total, using tax and rounding choices copied from settings. Change detection compares each live
 * object with a copy taken at the last load or save, so loadSettings must run before any Document
 * is built. The remaining helpers open PDFs through FileProvider intents and build document file
 * names from a status prefix, a date code and a UUID.
 */
package com.solteren.estilynx;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through static members; the nested types are plain mutable records whose copy and
 * sameAs methods drive the change detection.
 */
public class DataStore {

    /**
     * Bundles both company profiles, the config options and the favorites list; loadSettings and
     * addFavorite keep favorites at nine entries or fewer.
     */
    public static class Settings {

        public CompanyInfo companyJa;
        public CompanyInfo companyEn;
        public ConfigOptions config;
        public ArrayList<String> favorites;

        /**
         * Starts with placeholder company text; loadSettings overwrites every company field from
         * the file, leaving "" where the file has no value.
         */
        public Settings() {

            companyJa = new CompanyInfo();
            companyEn = new CompanyInfo();
            config = new ConfigOptions();

            companyJa.name = "株式会社 サンプル";
            companyJa.address1 = "〒123-4567　東京都○○区○○-○○";
            companyJa.address2 = "○○ビル5F";
            companyJa.tel = "TEL.03-3123-4567　FAX.03-3123-4567";
            companyJa.bank = "○○○銀行 □□支店 普通 1234567";
            companyJa.bank2 = "";
            companyJa.description = "";

            companyEn.name = "SAMPLE inc.";
            companyEn.address1 = "○○○ Building PO Box 22, 1-2-3";
            companyEn.address2 = "○○○-ku, Tokyo, Japan 123-4567";
            companyEn.tel = "Phone.+81-3-3123-4567　Fax.+81-3-3123-4567";
            companyEn.bank = "○○○ Bank,Ltd. □□ Branch 1234567";
            companyEn.bank2 = "";
            companyEn.description = "";

            favorites = new ArrayList<>();
        }

        /**
         * Deep-copies the nested objects so later edits to one Settings never show in the other;
         * favorites is cleared and refilled, so this object keeps its own list. src and its parts
         * must be non-null.
         */
        public void copyFrom(Settings src) {
            companyJa = src.companyJa.copy();
            companyEn = src.companyEn.copy();
            config = src.config.copy();
            favorites.clear();
            favorites.addAll(src.favorites);
        }

        /**
         * Builds a default object and then overwrites every field, so no placeholder text survives
         * in the copy.
         */
        public Settings copy() {
            Settings newSettings = new Settings();
            newSettings.copyFrom(this);
            return newSettings;
        }

        /**
         * Field-by-field equality used by saveSettings. Favorites are compared in order, so [A, B]
         * and [B, A] differ. A null argument returns false, but the nested objects on both sides
         * must be non-null.
         */
        public boolean sameAs(Settings sm){
            if( sm == null) return false;
            if( !companyJa.sameAs(sm.companyJa) )  return false;
            if( !companyEn.sameAs(sm.companyEn) )  return false;
            if( !config.sameAs(sm.config) ) return false;
            if( favorites.size() != sm.favorites.size() ) return false;
            for( int i = 0; i < favorites.size(); i++){
                if(   !favorites.get(i).equals(sm.favorites.get(i)) ) return false;
            }
            return true;
        }
    }

    /**
     * Options kept in settings. taxMode, taxRate and the three rounding fields are copied into
     * each new Document. roundTotal and roundTax index roundingModes.
     */
    public static class ConfigOptions {
        public boolean dateCheck = false;
        public boolean pdfOpen = true;
        public String ownerPass = "";
        public boolean noPrint = true;
        public boolean insertFont = true;
        public boolean keyCustom = true;
        public boolean loopEdit = false;
        public String numberFormat = "ES00000";

        /**
         * Document taxMode values as recalculate treats them: 0 marks lines untaxed, 1 and 2
         * choose which bucket sum a line feeds, and 3 skips tax work. taxRate is a whole percent,
         * so 10 means 10%.
         */
        public int taxMode = 1;
        public int taxRate = 10;
        /**
         * roundScale is the number of decimal places scaleDecimal keeps for line totals and tax
         * amounts.
         */
        public int roundScale = 0;
        public int roundTotal = 0;
        public int roundTax = 0;

        public boolean lineTaxAuto = true;
        public boolean hideSinglePage = true;
        public boolean hideStamp = false;

        public String formFileName = "見積｜A4縦｜複｜青.efm";

        /**
         * A new option must be added here, in sameAs, and in loadSettings and saveSettings, or it
         * is lost between copies and saves.
         */
        public void copyFrom(ConfigOptions src) {
            dateCheck = src.dateCheck;
            pdfOpen = src.pdfOpen;
            ownerPass = src.ownerPass;
            noPrint = src.noPrint;
            insertFont = src.insertFont;
            keyCustom = src.keyCustom;
            loopEdit = src.loopEdit;
            numberFormat = src.numberFormat;
            formFileName = src.formFileName;
            taxMode = src.taxMode;
            taxRate = src.taxRate;
            roundScale = src.roundScale;
            roundTotal = src.roundTotal;
            roundTax = src.roundTax;
            lineTaxAuto = src.lineTaxAuto;
            hideSinglePage = src.hideSinglePage;
            hideStamp = src.hideStamp;
        }

        public ConfigOptions copy(){
            ConfigOptions config = new ConfigOptions();
            config.copyFrom(this);
            return config;
        }

        /**
         * op must be non-null. The String fields on this side must be non-null because equals is
         * called on them.
         */
        public boolean sameAs(ConfigOptions op){
            if( dateCheck != op.dateCheck ) return false;
            if( pdfOpen != op.pdfOpen ) return false;
            if( !ownerPass.equals(op.ownerPass) ) return false;
            if( noPrint != op.noPrint ) return false;
            if( insertFont != op.insertFont ) return false;
            if( keyCustom != op.keyCustom ) return false;
            if( loopEdit != op.loopEdit ) return false;
            if( !numberFormat.equals(op.numberFormat) ) return false;
            if( !formFileName.equals(op.formFileName)) return false;
            if( taxMode != op.taxMode) return false;
            if( taxRate != op.taxRate) return false;
            if( roundScale != op.roundScale) return false;
            if( roundTotal != op.roundTotal) return false;
            if( roundTax != op.roundTax) return false;
            if( lineTaxAuto != op.lineTaxAuto) return false;
            if( hideSinglePage != op.hideSinglePage) return false;
            if( hideStamp != op.hideStamp) return false;
            return true;
        }
    }

    /**
     * Text lines for one company profile; Settings holds one read from the company JSON section
     * and one from company_en.
     */
    public static class CompanyInfo {

        public String name = "";
        public String address1 = "";
        public String address2 = "";
        public String tel = "";
        public String bank = "";
        public String bank2 = "";
        public String description = "";

        public void copyFrom(CompanyInfo src) {
            name = src.name;
            address1 = src.address1;
            address2 = src.address2;
            tel = src.tel;
            bank = src.bank;
            bank2 = src.bank2;
            description = src.description;
        }

        public CompanyInfo copy() {
            CompanyInfo newCompanyInfo = new CompanyInfo();
            newCompanyInfo.copyFrom(this);
            return newCompanyInfo;
        }


        /**
         * op must be non-null. All seven fields are compared exactly, so a change in whitespace
         * alone counts as a change.
         */
        public boolean sameAs( CompanyInfo op){
            if(  !name.equals(op.name) ) return false;
            if(  !address1.equals(op.address1) ) return false;
            if( !address2.equals(op. address2) ) return false;
            if( !tel.equals(op. tel) ) return false;
            if( !bank.equals(op. bank) ) return false;
            if( !bank2.equals(op. bank2) ) return false;
            if( !description.equals(op. description) ) return false;
            return true;
        }
    }


    /**
     * Entry in the product list. price stays text: it is read with getStringOrZero, so a missing
     * price becomes "0", and written with putNonZeroText, so "0" is left out again.
     */
    public static class Product {
        public String productName = "";
        public String specification = "";
        public String price = "";
        public String unit = "";
        public String description = "";
    }

    /**
     * Entry in the customer list, stored in customer.json under the keys c1, c2, ho, a1, a2, te
     * and me.
     */
    public static class Customer {
        public String companyName = "";
        public String departmentName = "";
        public String honorific = "";
        public String address1 = "";
        public String address2 = "";
        public String tel = "";
        public String memo = "";
    }

    /**
     * Any text BigDecimal cannot parse, including null, "" or "12,000", yields zero instead of an
     * exception. The scale of the input is kept, so "1.50" stays 1.50.
     */
    public static  BigDecimal parseDecimal(String value) {
        BigDecimal dec = BigDecimal.ZERO;
        try {
            dec = new BigDecimal(value);
        }
        catch (Exception e) {
        }
        return dec;
    }

    /**
     * Parses the text, then cuts it to four decimals toward zero: "3.14159" gives 3.1415 and
     * "2.50000" gives 2.5.
     */
    public static  BigDecimal parseScaledDecimal(String value) {
        return normalizeDecimal(parseDecimal(value));
    }

    /**
     * SpecLine setters use this, so unit prices and quantities keep at most four decimals; any
     * exception yields zero.
     */
    public static BigDecimal normalizeDecimal(BigDecimal decimal) {
        try {
            return scaleDecimal(decimal, 4, BigDecimal.ROUND_DOWN);
        }

        catch(Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Zero short-circuits to BigDecimal.ZERO. Otherwise setScale rounds with the int rounding
     * mode, e.g. 12.345 at scale 2 gives 12.35 with ROUND_HALF_UP and 12.34 with ROUND_DOWN.
     * stripTrailingZeros can then leave a negative scale: 1200 becomes 1.2E+3, whose toString
     * "1.2E+3" parseDecimal still reads back. A null decimal or an invalid mode ends in the catch
     * and returns zero.
     */
    public static  BigDecimal scaleDecimal(BigDecimal decimal, int scale, int round) {

        try {
           if( decimal.signum() == 0 ) return BigDecimal.ZERO;
           BigDecimal scaled = decimal.setScale(scale, round);
           return scaled.stripTrailingZeros();
       }
       catch(Exception e) {}
       return BigDecimal.ZERO;
    }

    /**
     * Copies in list order; a null list gives a zero-length array rather than null.
     */
    public static String[] toStringArray(List<String> list) {
        String[] array = new String[0];
        if( list != null ) {
            array = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                array[i] = list.get(i);
            }
        }
        return array;
    }

    /**
     * One priced row of a document. recalculate writes lineTotal; selected is left out by copyFrom
     * and sameAs.
     */
    public static class SpecLine {

        public BigDecimal lineTotal = BigDecimal.ZERO;
        public String productName = "";
        public String specification = "";
        public BigDecimal unitPrice = BigDecimal.ZERO;
        public BigDecimal quantity = BigDecimal.ZERO;
        public String unit = "";
        public int taxRate = 0;
        /**
         * taxMode -1 makes the row follow the document's taxMode and taxRate, and 0 marks it
         * untaxed. A positive value makes recalculate use the row's own mode and taxRate.
         */
        public int taxMode = -1;
        public String description = "";
        public String date = "";
        public boolean selected = false;

        /**
         * Numbers are copied by round-tripping through text, so price and quantity are
         * renormalized to four decimals on the way. selected is not copied and stays false.
         */
        public void copyFrom(SpecLine src) {
            lineTotal = parseDecimal(src.lineTotal.toString());
            productName = src.productName;
            specification = src.specification;
            setPrice(src.unitPrice.toString());
            setQuantity(src.quantity.toString());
            unit = src.unit;
            taxRate = src.taxRate;
            taxMode = src.taxMode;
            description = src.description;
            date = src.date;
        }

        public SpecLine copy() {
            SpecLine newSpecLine = new SpecLine();
            newSpecLine.copyFrom(this);
            return newSpecLine;
        }

        /**
         * Stores the normalized value. parseScaledDecimal already maps bad text to zero, so the
         * catch only covers a failure inside it.
         */
        public void setPrice(String value) {
            try {
                unitPrice = parseScaledDecimal(value);
            }
            catch (Exception e) {
                unitPrice = BigDecimal.ZERO;
            }
        }

        public void setQuantity(String value) {
            try {
                quantity = parseScaledDecimal(value);
            }
            catch (Exception e) {
                quantity = BigDecimal.ZERO;
            }
        }

        /**
         * True only for a nonzero price, a quantity of exactly one and an empty unit. compareTo
         * makes 1, 1.0 and 1.0000 all match.
         */
        public boolean isSingleUnit() {
            return  (unitPrice.signum() != 0) && (quantity.compareTo(BigDecimal.ONE) == 0 ) && unit.equals("") ;
        }

        /**
         * Compares only what the user edits: lineTotal and selected are left out. Numbers use
         * compareTo, so 2.5 and 2.50 are equal. src and every String field must be non-null.
         */
        public boolean sameAs( SpecLine src) {
            if( !productName.equals(src.productName) ) return false;
            if( !specification.equals(src.specification) ) return false;
            if( unitPrice.compareTo(src.unitPrice) != 0 ) return false;
            if( quantity.compareTo(src.quantity) != 0 ) return false;
            if( !unit.equals(src.unit) ) return false;
            if( taxRate != src.taxRate ) return false;
            if( taxMode != src.taxMode ) return false;
            if( !description.equals(src.description) ) return false;
            if( !date.equals(src.date) ) return false;
            return true;
        }
    }

    /**
     * Per-rate sums built by recalculate. total holds all taxable line totals at this rate.
     * internalTax and externalTax first hold the line totals of type 1 and type 2 lines, then are
     * replaced by the tax computed from them.
     */
    public static class TaxBucket {

        public int taxRate = 0;
        public BigDecimal total = BigDecimal.ZERO;

        public BigDecimal internalTax = BigDecimal.ZERO;
        public BigDecimal externalTax = BigDecimal.ZERO;

        public boolean hasInternal = false;
        public boolean hasExternal = false;

        /**
         * Numbers round-trip through text via the setters, as in the other copyFrom methods.
         */
        public void copyFrom(TaxBucket src) {
            taxRate = src.taxRate;
            setTotal(src.total.toString());
            setInternalTax(src.internalTax.toString());
            setExternalTax(src.externalTax.toString());
            hasInternal = src.hasInternal;
            hasExternal = src.hasExternal;
        }


        public void setTotal(String value) {
            total = parseDecimal(value);
        }
        public void setInternalTax(String value) {
            internalTax = parseDecimal(value);
        }
        public void setExternalTax(String value) {
            externalTax = parseDecimal(value);
        }

    }


    /**
     * Editable document fields plus totals that recalculate derives from specs. fileName carries a
     * status prefix and a date code laid out by buildFileName.
     */
    public static class Document {

        public String fileName = "";

        public BigDecimal subtotal = BigDecimal.ZERO;

        public BigDecimal taxableAmount = BigDecimal.ZERO;
        public BigDecimal internalTax = BigDecimal.ZERO;
        public BigDecimal externalTax = BigDecimal.ZERO;
        public boolean hasInternalTax = false;
        public boolean hasExternalTax = false;
        public boolean hasUntaxedItems = false;

        public BigDecimal total = BigDecimal.ZERO;

        public ArrayList<TaxBucket> taxBuckets = new ArrayList<TaxBucket>();

        /**
         * Index into filePrefixes and statusLabels; loadDocument sets it from the first character
         * of the file name.
         */
        int prefixIndex = 0;
        public int stamp1 = 0;
        public int stamp2 = 0;
        public int companySeal = 0;
        public String title = "";
        public String customer1 = "";
        public String customer2 = "";
        String honorific = "";
        public String address1 = "";
        public String address2 = "";
        public String tel = "";
        /**
         * saveDocument reads year, month and day from fixed positions in this text to build the
         * date code in the file name.
         */
        public String date = DialogHelper.formatDate(0, 0, 0);
        public String formName = "";

        /**
         * Tax and rounding choices are copied from settings at construction, so a document keeps
         * its own choices when settings change later; loadDocument overwrites them from the file.
         */
        int taxRate;
        int taxMode;
        int roundScale;
        int roundTotal;
        int roundTax;

        public String person = "";
        public String multiline = "";
        public String number = "";
        public String itemLine1 = "";
        public String itemLine2 = "";
        public String itemLine3 = "";
        public String itemLine4 = "";
        String itemLine5 = "";
        String itemLine6 = "";
        String itemLine7 = "";
        public String itemLine8 = "";
        public String description = "";
        String memo = "";

        DecimalFormat amountFormat;
        List<SpecLine> specs;

        /**
         * Reads the static settings, so loadSettings must have run first; with settings still null
         * this throws a NullPointerException.
         */
        Document() {

            taxRate = settings.config.taxRate;
            taxMode = settings.config.taxMode;
            roundScale = settings.config.roundScale;
            roundTotal = settings.config.roundTotal;
            roundTax = settings.config.roundTax;

            // Groups thousands and shows up to four decimals without trailing zeros, cutting extra
            // digits toward zero: 1234567.89999 formats as 1,234,567.8999.
            amountFormat = createDecimalFormat("#,###.####;-#,###.####", Locale.JAPAN);
            amountFormat.setRoundingMode(RoundingMode.DOWN);
            specs = new ArrayList<>();
        }

        /**
         * True when any text field has non-blank content or any spec row exists, even an empty
         * one. formName, date, stamps and the tax choices are not checked, so changing only those
         * still counts as empty.
         */
        boolean hasContent() {
            if (title.trim().length() != 0) return true;
            if (customer1.trim().length() != 0) return true;
            if (customer2.trim().length() != 0) return true;
            if (honorific.trim().length() != 0) return true;
            if (address1.trim().length() != 0) return true;
            if (address2.trim().length() != 0) return true;
            if (tel.trim().length() != 0) return true;
            if (person.trim().length() != 0) return true;
            if (multiline.trim().length() != 0) return true;
            if (number.trim().length() != 0) return true;
            if (itemLine1.trim().length() != 0) return true;
            if (itemLine2.trim().length() != 0) return true;
            if (itemLine3.trim().length() != 0) return true;
            if (itemLine4.trim().length() != 0) return true;
            if (itemLine5.trim().length() != 0) return true;
            if (itemLine6.trim().length() != 0) return true;
            if (itemLine7.trim().length() != 0) return true;
            if (itemLine8.trim().length() != 0) return true;
            if (description.trim().length() != 0) return true;
            if (memo.trim().length() != 0) return true;
            return specs.size() > 0;
        }


        /**
         * Deep copy: totals go through the setters, and tax buckets and spec lines become fresh
         * objects, so editing the copy never touches src. amountFormat is not copied because each
         * Document builds its own.
         */
        void copyFrom(Document src) {

            fileName = src.fileName;
            setSubtotal(src.subtotal.toString());
            setTaxableAmount(src.taxableAmount.toString());
            setInternalTax(src.internalTax.toString());
            setExternalTax(src.externalTax.toString());
            setTotal(src.total.toString());
            copyTaxBuckets(src.taxBuckets);
            hasInternalTax = src.hasInternalTax;
            hasExternalTax = src.hasExternalTax;
            hasUntaxedItems = src.hasUntaxedItems;

            prefixIndex = src.prefixIndex;
            stamp1 = src.stamp1;
            stamp2 = src.stamp2;
            companySeal = src.companySeal;
            title = src.title;
            customer1 = src.customer1;
            customer2 = src.customer2;
            honorific = src.honorific;
            address1 = src.address1;
            address2 = src.address2;
            tel = src.tel;
            date = src.date;
            formName = src.formName;
            taxRate = src.taxRate;
            taxMode = src.taxMode;
            roundScale = src.roundScale;
            roundTotal = src.roundTotal;
            roundTax = src.roundTax;
            person = src.person;
            multiline = src.multiline;
            number = src.number;
            itemLine1 = src.itemLine1;
            itemLine2 = src.itemLine2;
            itemLine3 = src.itemLine3;
            itemLine4 = src.itemLine4;
            itemLine5 = src.itemLine5;
            itemLine6 = src.itemLine6;
            itemLine7 = src.itemLine7;
            itemLine8 = src.itemLine8;
            description = src.description;
            memo = src.memo;
            specs.clear();
            for (int i = 0; i < src.specs.size(); i++) {
                specs.add(src.specs.get(i).copy());
            }
        }

        /**
         * Recomputes every derived total from specs and the document's tax and rounding fields,
         * also writing each spec's lineTotal. All outputs are reset first, so repeated calls give
         * the same result.
         */
        void recalculate() {

            taxBuckets.clear();

            subtotal = BigDecimal.ZERO;
            taxableAmount = BigDecimal.ZERO;
            internalTax = BigDecimal.ZERO;
            externalTax = BigDecimal.ZERO;
            total = BigDecimal.ZERO;
            hasInternalTax = false;
            hasExternalTax = false;
            hasUntaxedItems = false;

            try {
                for (int i = 0; i < specs.size(); i++) {

                    SpecLine spec = specs.get(i);
                    // A zero quantity or price gives a zero line that adds nothing and creates no
                    // bucket.
                    if ((spec.quantity.signum() == 0) || ((spec.unitPrice.signum() == 0))) {
                        spec.lineTotal = BigDecimal.ZERO;
                        continue;
                    }

                    spec.lineTotal = spec.unitPrice.multiply(spec.quantity);
                    // With roundScale 0 and roundTotal 0 (down), price 333.3333 times quantity 3
                    // is 999.9999, which is cut to 999.
                    spec.lineTotal = scaleDecimal(spec.lineTotal, roundScale, roundingModes[roundTotal] );
                    subtotal = subtotal.add(spec.lineTotal);

                    // Under document taxMode 3 a line counts toward subtotal only; no bucket,
                    // taxable amount or tax flag is set.
                    if(taxMode == 3) continue;

                    // A line with its own tax mode also uses its own tax rate
                    int type = 0;
                    // This local taxRate shadows the field. It starts as the document rate and may
                    // be replaced by the row's own rate below.
                    int taxRate = this.taxRate;
                    // Cases in order: an untaxed document with a row that follows it, a row marked
                    // untaxed, a row with its own mode, otherwise the document mode. A row with
                    // its own mode 1 or 2 is taxed even when the document mode is 0.
                    if ((taxMode == 0) && (spec.taxMode == -1))
                        hasUntaxedItems = true;
                    else if (spec.taxMode == 0)
                        hasUntaxedItems = true;
                    else if (spec.taxMode > 0) {
                        type = spec.taxMode;
                        taxRate = spec.taxRate;
                    }
                    else
                        type = taxMode;

                    // Lines of type 0, or with a zero rate, stay in subtotal but stay out of
                    // taxableAmount and every bucket.
                    if ((type <= 0) || (taxRate == 0)) continue;

                    taxableAmount = taxableAmount.add(spec.lineTotal);

                    boolean registered = false;

                    // Linear search for the bucket with the same rate. There is at most one bucket
                    // per rate, since a new one is made only when none matched.
                    for (int n = 0; n < taxBuckets.size(); n++) {
                        TaxBucket bucket = taxBuckets.get(n);
                        if (bucket.taxRate != taxRate) continue;
                        bucket.total = bucket.total.add(spec.lineTotal);
                        if (type == 1)
                            bucket.internalTax = bucket.internalTax.add(spec.lineTotal);
                        else if (type == 2)
                            bucket.externalTax = bucket.externalTax.add(spec.lineTotal);
                        registered = true;
                        break;
                    }

                    if (registered) continue;
                    // A line can round to zero, e.g. price 0.002 times quantity 2 gives 0.004,
                    // which becomes 0 at roundScale 0 rounding down. Such a line starts no bucket,
                    // though it would join an existing one.
                    if( spec.lineTotal.signum() == 0 ) continue;

                    // The new bucket starts with this line's total and zero tax sums; the line
                    // total then goes into internalTax or externalTax according to the type.
                    TaxBucket bucket = new TaxBucket();
                    bucket.taxRate = taxRate;
                    bucket.setTotal(spec.lineTotal.toString());
                    bucket.setInternalTax("0");
                    bucket.setExternalTax("0");
                    if (type == 1)
                        bucket.internalTax = bucket.internalTax.add(spec.lineTotal);
                    else if (type == 2)
                        bucket.externalTax = bucket.externalTax.add(spec.lineTotal);
                    taxBuckets.add(bucket);
                }

                // A zero subtotal resets every result as if the document were empty. This happens
                // with no priced lines, or with lines that cancel out such as +500 and -500.
                if (subtotal.signum() == 0) {
                    taxBuckets.clear();
                    subtotal = BigDecimal.ZERO;
                    taxableAmount = BigDecimal.ZERO;
                    internalTax = BigDecimal.ZERO;
                    externalTax = BigDecimal.ZERO;
                    total = BigDecimal.ZERO;
                    hasInternalTax = false;
                    hasExternalTax = false;
                    hasUntaxedItems = false;
                } else {

                    if( taxMode != 3 ) {
                        for (int i = 0; i < taxBuckets.size(); i++) {
                            TaxBucket bucket = taxBuckets.get(i);

                            // Type 1 sums get tax on top. rate/100 is computed to four places cut
                            // down and then multiplied in. Example with rate 10, sum 1000 and
                            // roundScale 0: 1000 × 0.1000 = 100, and total later becomes subtotal
                            // plus this tax, 1100.
                            if (bucket.internalTax.signum() != 0) {

                                BigDecimal multiplier = parseDecimal(String.valueOf(bucket.taxRate));
                                BigDecimal divisor = parseDecimal("100");
                                BigDecimal tax = multiplier.divide(divisor, 4, BigDecimal.ROUND_DOWN);

                                bucket.internalTax = bucket.internalTax.multiply(tax);
                                bucket.internalTax = scaleDecimal(bucket.internalTax, roundScale, roundingModes[roundTax]);

                                internalTax = internalTax.add(bucket.internalTax);
                                bucket.hasInternal = true;
                                hasInternalTax = true;
                            }

                            // Type 2 sums hold their tax inside. The sum is divided by 100+rate to
                            // four places cut down, then multiplied by the rate. Example with rate
                            // 10 and sum 1000: 1000/110 = 9.0909, and × 10 = 90.9090. That becomes
                            // 90 when roundTax is 0 (down) and 91 when it is 1 (half up).
                            if (bucket.externalTax.signum() != 0) {
                                BigDecimal divisor = parseDecimal(String.valueOf(bucket.taxRate + 100));
                                bucket.externalTax = bucket.externalTax.divide(divisor, 4, BigDecimal.ROUND_DOWN);

                                bucket.externalTax = bucket.externalTax.multiply(parseDecimal(String.valueOf(bucket.taxRate)));
                                bucket.externalTax = scaleDecimal(bucket.externalTax, roundScale, roundingModes[roundTax]);

                                externalTax = externalTax.add(bucket.externalTax);
                                bucket.hasExternal = true;
                                hasExternalTax = true;
                            }
                        }
                        // Sorts buckets by rate, lowest first. The subtraction comparator is
                        // correct while rates stay small ints.
                        Collections.sort(taxBuckets, new Comparator<TaxBucket>() {
                            @Override
                            public int compare(TaxBucket a, TaxBucket b) {
                                return a.taxRate - b.taxRate;
                            }
                        });
                    }
                }
                // Only internalTax is added. externalTax was taken out of line totals already in
                // subtotal, so in the type 2 example total stays 1000.
                total = subtotal.add(internalTax);
            }
            catch (Exception e) {
                // Any exception resets the totals to zero, for example roundTotal or roundTax
                // outside 0 to 2 indexing roundingModes. lineTotals already written to specs
                // before the failure keep their values.
                taxBuckets.clear();
                subtotal = BigDecimal.ZERO;
                taxableAmount = BigDecimal.ZERO;
                internalTax = BigDecimal.ZERO;
                hasInternalTax = false;
                hasExternalTax = false;
                hasUntaxedItems = false;

                externalTax = BigDecimal.ZERO;
                total = BigDecimal.ZERO;
            }
        }


        /**
         * The constructor reads the current settings, but copyFrom then overwrites the tax and
         * rounding fields with this document's.
         */
        Document copy() {
            Document doc = new Document();
            doc.copyFrom( this );
            return doc;
        }

        void setTotal(String value) {total = parseDecimal(value);}
        void setExternalTax(String value) {externalTax = parseDecimal(value);}
        void setInternalTax(String value) {internalTax = parseDecimal(value);}
        /**
         * Replaces the list with fresh TaxBucket copies, so the two documents never share buckets.
         */
        void copyTaxBuckets(List<TaxBucket> src){
            taxBuckets.clear();
            for( int i = 0; i < src.size(); i++){
                TaxBucket b = new TaxBucket();
                b.copyFrom( src.get(i) );
                taxBuckets.add(b);
            }
        }
        void setTaxableAmount(String value) {taxableAmount = parseDecimal(value);}
        void setSubtotal(String value) {subtotal = parseDecimal(value);}

        /**
         * saveDocument uses this to skip unchanged documents. It compares editable fields and spec
         * rows in order, but not fileName, totals or buckets, which recalculate rebuilds. doc must
         * be non-null.
         */
        boolean sameContent(Document doc){

            if( prefixIndex != doc.prefixIndex ) return false;
            if( stamp1 != doc.stamp1 ) return false;
            if( stamp2 != doc.stamp2 ) return false;
            if( companySeal != doc.companySeal ) return false;

            if( !title.equals(doc.title)) return false;
            if( !customer1.equals(doc.customer1)) return false;
            if( !customer2.equals(doc.customer2)) return false;
            if( !honorific.equals(doc.honorific)) return false;
            if( !address1.equals(doc.address1)) return false;
            if( !address2.equals(doc.address2)) return false;
            if( !tel.equals(doc.tel)) return false;
            if( !date.equals(doc.date)) return false;
            if( !formName.equals(doc.formName)) return false;
            if( taxRate != doc.taxRate) return false;
            if( taxMode != doc.taxMode) return false;
            if( roundScale != doc.roundScale) return false;
            if( roundTotal != doc.roundTotal) return false;
            if( roundTax != doc.roundTax) return false;

            if( !person.equals(doc.person)) return false;
            if( !multiline.equals(doc.multiline)) return false;
            if( !number.equals(doc.number)) return false;
            if( !itemLine1.equals(doc.itemLine1)) return false;
            if( !itemLine2.equals(doc.itemLine2)) return false;
            if( !itemLine3.equals(doc.itemLine3)) return false;
            if( !itemLine4.equals(doc.itemLine4)) return false;
            if( !itemLine5.equals(doc.itemLine5)) return false;
            if( !itemLine6.equals(doc.itemLine6)) return false;
            if( !itemLine7.equals(doc.itemLine7)) return false;
            if( !itemLine8.equals(doc.itemLine8)) return false;
            if( !description.equals(doc.description)) return false;
            if( !memo.equals(doc.memo)) return false;

            if( specs.size() != doc.specs.size() ) return false;
            for(int i = 0; i < specs.size(); i++){
                if( !specs.get(i).sameAs(doc.specs.get(i)) ) return false;
            }
            return true;
        }
    }

    /**
     * Display labels. taxLabels has four entries, matching the four document taxMode values 0 to 3
     * that recalculate handles.
     */
    public static final String[] decimalLabels = {"小数第一位", "小数第二位", "小数第三位"};
    public static final String[] taxLabels = {"非課税", "外税", "内税", "消費税別途"};
    public static final String[] taxModeLabels = {"設定値", "非課税", "外税", "内税"};
    public static final String[] roundingLabels = {"切り捨て", "四捨五入", "切り上げ"};

    public static final String[] usageLabels = {"使用しない", "使用する"};

    /**
     * Indexed by roundTotal and roundTax: 0 cuts toward zero, 1 rounds half up, 2 rounds away from
     * zero. At scale 0, 2.5 gives 2, 3 and 3; 2.1 gives 2, 2 and 3.
     */
    public static final int[] roundingModes = {BigDecimal.ROUND_DOWN, BigDecimal.ROUND_HALF_UP, BigDecimal.ROUND_UP};


    /**
     * Lazily loaded caches; null means not loaded yet, and loadCustomers and loadProducts fill
     * them on first use.
     */
    private static List<Customer> customers;
    private static List<Product> products;

    /**
     * saveCustomers and saveProducts write only while these are true, and they clear them before
     * writing.
     */
    public static boolean customersDirty;
    public static boolean productsDirty;

    /**
     * settings is the live copy the app edits. savedSettings is a snapshot of what was last loaded
     * or saved; saveSettings compares against it to skip unchanged writes.
     */
    public static Settings settings;
    public static Settings savedSettings;

    public static List<String> extraNames;

    /**
     * Drops the cache and the dirty flag together, so unsaved edits are discarded and the next
     * loadCustomers rereads the file.
     */
    public static void invalidateCustomers() {
        customersDirty = false;
        customers = null;
    }

    /**
     * The first call reads customer.json into the cache. Later calls return the same list object,
     * so callers edit it in place and set customersDirty.
     */
    public static List<Customer> loadCustomers(){
        if ( customers == null ) {
            customers = new ArrayList<>();
            File file = new File(getConfDir() + "/customer.json");
            try {
                // Without a file, four sample customers are returned; nothing is written until a
                // save is requested.
                if( !file.exists() ) {

                    Customer c1 = new Customer();
                    c1.companyName = "新宿百貨店 本店";
                    c1.departmentName = "外商部";
                    c1.honorific = "御中";
                    c1.address1 = "〒123-4567 東京都新宿区○○町○-○-○";
                    c1.address2 = "新宿百貨店 10F";
                    c1.tel = "TEL.03-1234-4567　FAX.03-1234-4568";
                    c1.memo = "サンプルデータ";
                    customers.add(c1);

                    Customer c2 = new Customer();
                    c2.companyName = "株式会社 品川設備";
                    c2.departmentName = "目黒支社 営業部 課長 山田";
                    c2.honorific = "様";
                    c2.address1 = "〒123-4567 東京都目黒区○○町○-○-○";
                    c2.address2 = "グランド○○ビル 9F";
                    c2.tel = "TEL.03-1234-4567　FAX.03-1234-4568";
                    c2.memo = "サンプルデータ";
                    customers.add(c2);

                    Customer c3 = new Customer();
                    c3.companyName = "株式会社 渋谷商事";
                    c3.departmentName = "代表取締役 社長 大川";
                    c3.honorific = "様";
                    c3.address1 = "〒123-4567 東京渋谷区○○町○-○-○";
                    c3.address2 = "○○エステートビル 3F";
                    c3.tel = "TEL.03-1234-4567　FAX.03-1234-4568";
                    c3.memo = "サンプルデータ";
                    customers.add(c3);

                    Customer c4 = new Customer();
                    c4.companyName = "株式会社 関東電設";
                    c4.departmentName = "品川営業所";
                    c4.honorific = "御中";
                    c4.address1 = "〒123-4567 東京都品川区○○町○-○-○";
                    c4.address2 = "関東電設品川ビル 20F";
                    c4.tel = "TEL.03-1234-4567　FAX.03-1234-4568";
                    c4.memo = "サンプルデータ";
                    customers.add(c4);

                    return customers;
                }

                String jsonString;
                try (InputStream in = new FileInputStream(file)) {
                    // Sizes the buffer from available() and makes a single read call. The bytes
                    // are decoded with the platform default charset, which is UTF-8 on Android.
                    byte[] buff = new byte[in.available()];
                    in.read(buff);
                    jsonString = new String(buff);
                }

                JSONObject o = new JSONObject(jsonString);
                // A parse error throws before this clear and leaves an empty list. An error in a
                // later entry keeps the entries read so far, because the catch below ignores it.
                customers.clear();

                // A missing or null customer array leaves the list empty.
                if( !o.isNull("customer")) {
                    JSONArray json_customer = o.getJSONArray("customer");

                    for (int i = 0; i < json_customer.length(); i++) {
                        JSONObject cObject = json_customer.getJSONObject(i);

                        Customer c = new Customer();

                        c.companyName = getStringOr(cObject,"c1");
                        c.departmentName = getStringOr(cObject, "c2");
                        c.honorific = getStringOr(cObject, "ho");
                        c.address1 = getStringOr(cObject,"a1");
                        c.address2 = getStringOr(cObject, "a2");
                        c.tel = getStringOr(cObject, "te");
                        c.memo = getStringOr(cObject, "me");
                        customers.add(c);
                    }
                }
            }
            catch (Exception e) {
            }
        }

        return customers;
    }



    /**
     * The cache must already be loaded. The flag is cleared before writing, so a failed write is
     * only printed and is not retried until the list is marked dirty again.
     */
    public static void saveCustomers() {
        if (customersDirty == false) return;
        customersDirty = false;

        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter pw = null;

        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject formatObject = new JSONObject();
            // The format block records version 1.0; none of the loaders here read it.
            formatObject.put("version", 1.00);
            jsonObject.put("format", formatObject);

            JSONArray json_customer = new JSONArray();

            for (int i = 0; i < customers.size(); i++) {

                Customer c = customers.get(i);
                JSONObject cObject = new JSONObject();
                // Blank fields are omitted after trimming, and getStringOr turns the missing key
                // back into "" on load.
                putNonEmpty(cObject, "c1", c.companyName);
                putNonEmpty(cObject, "c2", c.departmentName);
                putNonEmpty(cObject, "ho", c.honorific);
                putNonEmpty(cObject, "a1", c.address1);
                putNonEmpty(cObject, "a2", c.address2);
                putNonEmpty(cObject, "te", c.tel);
                putNonEmpty(cObject, "me", c.memo);
                json_customer.put(cObject);
            }
            jsonObject.put("customer", json_customer);

            File file = new File(getConfDir() + "/customer.json");
            fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);

            try {
                // Written with four-space indentation. Closing the PrintWriter in finally also
                // closes the buffered and file writers beneath it.
                pw.write(jsonObject.toString(4));
            }
            finally {
                pw.close();
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Same reset as invalidateCustomers, for the product cache.
     */
    public static void invalidateProducts() {
        productsDirty = false;
        products = null;
    }


    /**
     * Same lazy cache pattern as loadCustomers, reading product.json; without a file, five sample
     * products are returned.
     */
    public static List<Product> loadProducts(){
        if ( products == null ) {
            products = new ArrayList<>();
            File file = new File(getConfDir() + "/product.json");

            try {
                if( !file.exists() ) {

                    Product p1 = new Product();
                    p1.productName = "アリシス 35枚穿孔用";
                    p1.specification = "青色 カール事務器製";
                    p1.price = "1500";
                    p1.unit = "本";
                    p1.description = "サンプルデータ";
                    products.add(p1);

                    Product p2 = new Product();
                    p2.productName = "ドットライナーホールド";
                    p2.specification = "青色 KOKUYO製";
                    p2.price = "500";
                    p2.unit = "個";
                    p2.description = "サンプルデータ";
                    products.add(p2);

                    Product p3 = new Product();
                    p3.productName = "ネオクリッツ";
                    p3.specification = "ダークブルー KOKUYO製";
                    p3.price = "1100";
                    p3.unit = "個";
                    p3.description = "サンプルデータ";
                    products.add(p3);

                    Product p4 = new Product();
                    p4.productName = "ハリナックスプレス";
                    p4.specification = "緑色 KOKUYO製";
                    p4.price = "1100";
                    p4.unit = "個";
                    p4.description = "サンプルデータ";
                    products.add(p4);

                    Product p5 = new Product();
                    p5.productName = "ユニボール シグノ RT1";
                    p5.specification = "ボールペン 本体/インク 黒 三菱鉛筆製";
                    p5.price = "150";
                    p5.unit = "本";
                    p5.description = "サンプルデータ";
                    products.add(p5);
                    return products;
                }

                String jsonString;
                try (InputStream in = new FileInputStream(file) ) {
                    byte[] buff = new byte[in.available()];
                    in.read(buff);
                    jsonString = new String(buff);
                }

                JSONObject o = new JSONObject(jsonString);

                products.clear();

                if( !o.isNull("product") ) {
                    JSONArray json_product = o.getJSONArray("product");

                    for (int i = 0; i < json_product.length(); i++) {
                        JSONObject pObject = json_product.getJSONObject(i);

                        Product p = new Product();

                        p.productName = getStringOr(pObject, "na");
                        p.specification = getStringOr(pObject, "sp");
                        // A missing or empty price becomes "0", so price is never blank after
                        // loading.
                        p.price = getStringOrZero(pObject, "pr");
                        p.unit = getStringOr(pObject, "un");
                        p.description = getStringOr(pObject, "de");
                        products.add(p);
                    }
                }
            }
            catch (Exception e) {
            }
        }

        return products;
    }


    /**
     * Mirrors saveCustomers, except that errors are printed to standard output instead of as a
     * stack trace.
     */
    public static void saveProducts() {
        if (productsDirty == false) return;
        productsDirty = false;

        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter pw = null;

        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject formatObject = new JSONObject();
            formatObject.put("version", 1.00);
            jsonObject.put("format", formatObject);

            JSONArray json_product = new JSONArray();

            for (int i = 0; i < products.size(); i++) {

                Product p = products.get(i);
                JSONObject pObject = new JSONObject();
                putNonEmpty(pObject, "na", p.productName);
                putNonEmpty(pObject, "sp", p.specification);
                // A price of "0" is left out like a blank one; loadProducts restores it as "0".
                putNonZeroText(pObject, "pr", p.price);
                putNonEmpty(pObject, "un", p.unit);
                putNonEmpty(pObject, "de", p.description);
                json_product.put(pObject);
            }
            jsonObject.put("product", json_product);

            File file = new File(getConfDir() + "/product.json");
            fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);

            try {
                pw.write(jsonObject.toString(4));
            }
            finally {
                pw.close();
            }
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null, and also when getString throws,
     * so callers never get null.
     */
    private static String getStringOr(JSONObject o, String name) {
        try {
            if( o == null || o.isNull(name) ) return "";
            return o.getString(name);
        }
        catch ( JSONException e ) { e.printStackTrace(); }
        return "";
    }


    /**
     * Like getStringOr, but keeps the caller's default instead of "" when the object or the key is
     * absent.
     */
    private static String getStringOrDefault(JSONObject o, String name, String defaultValue) {

        String s = defaultValue;
        try {
            if( o != null && !o.isNull(name) ) s = o.getString(name);
        }
        catch ( JSONException e ) { e.printStackTrace(); }
        return s;
    }

    /**
     * Keeps defaultValue when the object is null or the key is absent or null. A value getInt
     * cannot convert also leaves the default, and the error is printed.
     */
    private static int getIntOr( JSONObject o, String name, int defaultValue ) {

        int n = defaultValue;
        try {
            if( o != null && !o.isNull(name) ) n = o.getInt(name);
        }
        catch ( JSONException e ) { e.printStackTrace(); }
        return n;
    }

    /**
     * Maps absent or empty values to "0", so SpecLine setters and product prices always get a
     * parseable number.
     */
    private static String getStringOrZero(JSONObject o, String name) {

        String s = "";
        try {
            if( o != null && !o.isNull(name) ) s = o.getString(name);
        }
        catch ( JSONException e ) { e.printStackTrace(); }
        if( s.length() == 0 ) s = "0";
        return s;
    }


    /**
     * Same null and absent-key handling as getIntOr, for booleans.
     */
    private static boolean getBooleanOr( JSONObject o, String name, boolean defaultValue ) {

        boolean b = defaultValue;
        try {
            if( o != null && !o.isNull(name) ) b = o.getBoolean(name);
        }
        catch ( JSONException e ) { e.printStackTrace(); }
        return b;
    }

    private static void putInt(JSONObject o, String name, int value ) {
        try {
            o.put( name, value );
        }
        catch ( JSONException e ) { e.printStackTrace(); }
    }

    private static void putBoolean(JSONObject o, String name, boolean value ) {
        try {
            o.put( name, value );
        }
        catch ( JSONException e ) { e.printStackTrace(); }
    }

    /**
     * Writes the trimmed value only when something remains, so blank fields vanish from the file
     * and readers fall back to defaults.
     */
    private static void putNonEmpty(JSONObject o, String name, String value ) {
        String s = StringHelper.trimFullWidth(value);
        if (s.length() <= 0) return;
        try {
            o.put( name, s );
        }
        catch ( JSONException e ) { e.printStackTrace(); }

    }

    /**
     * Also drops the exact text "0"; "0.0" or "00" would still be written.
     */
    private static void putNonZeroText(JSONObject o, String name, String value ) {
        String s = StringHelper.trimFullWidth(value);
        if (s.length() <= 0) return;
        if( s.equals("0")) return;
        try {
            o.put( name, s );
        }
        catch ( JSONException e ) { e.printStackTrace(); }

    }

    /**
     * Always writes the key, even as an empty string, so getStringOrDefault reads back a blank
     * value rather than its default.
     */
    private static void putText(JSONObject o, String name, String value ) {
        String s = StringHelper.trimFullWidth(value);
        try {
            o.put( name, s );
        }
        catch ( JSONException e ) { e.printStackTrace(); }
    }


    /**
     * Rebuilds settings from the named file in the conf directory. The do/while(false) acts as a
     * breakable block. Each stage sets errorMessage before it can fail, so a break leaves the
     * message that names the failing stage. On any error, settings falls back to a fresh default
     * object and a toast is shown; either way savedSettings becomes a copy of the result.
     */
    public static void loadSettings( String overrideName ) {

        DataStore.settings = new Settings();

        String jsonString = "";
        String errorMessage = "";

        File file;
        JSONObject o;

        file = new File(DataStore.getConfDir() + "/" + overrideName);

        do {
            try {
                // A missing settings file keeps the defaults without an error
                if( !file.exists() ) break;

                try (InputStream in = new FileInputStream(file)) {
                    byte[] buff = new byte[in.available()];
                    in.read(buff);
                    jsonString = new String(buff);
                }
            }
            catch (Exception e) {
                errorMessage = "設定データを開くことができませんでした";
                break;
            }

            try {
                o = new JSONObject(jsonString);
            }
            catch (Exception e) {
                errorMessage = "設定データのフォーマットが不正です";
                break;
            }

            // Set before the try and cleared only at the end, so an exception in any field read
            // below reports this message, or the list message set later.
            errorMessage = "設定データの基本項目の読み込みに失敗しました";
            try {

                JSONObject objectCompany = null;
                if(!o.isNull("company"))
                    objectCompany = o.getJSONObject("company");

                DataStore.settings.companyJa.name = getStringOr(objectCompany, "name");
                DataStore.settings.companyJa.address1 = getStringOr(objectCompany,"addr1");
                DataStore.settings.companyJa.address2 = getStringOr(objectCompany, "addr2");
                DataStore.settings.companyJa.tel = getStringOr(objectCompany, "tel");
                DataStore.settings.companyJa.bank = getStringOr(objectCompany, "bank");
                DataStore.settings.companyJa.bank2 = getStringOr(objectCompany, "bank2");
                DataStore.settings.companyJa.description = getStringOr(objectCompany, "description");

                // A missing section is read from the previous section's object
                JSONObject objectCompany_en = objectCompany;
                if(!o.isNull("company_en"))
                    objectCompany_en = o.getJSONObject("company_en");

                DataStore.settings.companyEn.name = getStringOr(objectCompany_en, "name");
                DataStore.settings.companyEn.address1 = getStringOr(objectCompany_en,"addr1");
                DataStore.settings.companyEn.address2 = getStringOr(objectCompany_en, "addr2");
                DataStore.settings.companyEn.tel = getStringOr(objectCompany_en, "tel");
                DataStore.settings.companyEn.bank = getStringOr(objectCompany_en, "bank");
                DataStore.settings.companyEn.bank2 = getStringOr(objectCompany_en, "bank2");
                DataStore.settings.companyEn.description = getStringOr(objectCompany_en, "description");

                // Config falls back to the company_en object, which is itself the company object
                // when company_en is absent; keys not found there keep their defaults.
                JSONObject objectConfig = objectCompany_en;
                if(!o.isNull("config"))
                    objectConfig = o.getJSONObject("config");
                DataStore.settings.config.dateCheck = getBooleanOr(objectConfig,"date_check",DataStore.settings.config.dateCheck);
                DataStore.settings.config.lineTaxAuto = getBooleanOr(objectConfig,"line_tax_auto",DataStore.settings.config.lineTaxAuto);
                DataStore.settings.config.hideSinglePage = getBooleanOr(objectConfig,"hide_single_page",DataStore.settings.config.hideSinglePage);
                DataStore.settings.config.hideStamp = getBooleanOr(objectConfig,"hide_stamp",DataStore.settings.config.hideStamp);
                DataStore.settings.config.pdfOpen = getBooleanOr(objectConfig,"pdf_open",DataStore.settings.config.pdfOpen);

                // Cleared first, so an absent key leaves no password. A stored value goes through
                // StringHelper.transcode with 'r'; saveSettings applies transcode with 'c' before
                // writing.
                DataStore.settings.config.ownerPass = "";
                if(!objectConfig.isNull("owner_pass")) {

                    String s = getStringOr(objectConfig, "owner_pass");
                    if( s.length() > 0) {
                        DataStore.settings.config.ownerPass = StringHelper.transcode('r', s);

                    }
                }

                DataStore.settings.config.keyCustom = getBooleanOr(objectConfig,"key_custom",DataStore.settings.config.keyCustom);
                DataStore.settings.config.loopEdit = getBooleanOr(objectConfig,"loop_edit",DataStore.settings.config.loopEdit);
                DataStore.settings.config.noPrint = getBooleanOr(objectConfig,"no_print",DataStore.settings.config.noPrint);
                DataStore.settings.config.insertFont = getBooleanOr(objectConfig, "ins_font", DataStore.settings.config.insertFont);

                DataStore.settings.config.numberFormat = getStringOrDefault(objectConfig, "number", DataStore.settings.config.numberFormat);
                // The stored form name passes through normalizeFormLabel, so names with the
                // prefixes it handles are rewritten on load.
                DataStore.settings.config.formFileName = normalizeFormLabel( getStringOrDefault(objectConfig, "form", DataStore.settings.config.formFileName) );

                // The integers are not range-checked here; roundTotal or roundTax outside 0 to 2
                // sends recalculate into its reset path.
                DataStore.settings.config.taxMode = getIntOr( objectConfig, "tax_mode", DataStore.settings.config.taxMode );
                DataStore.settings.config.taxRate = getIntOr( objectConfig, "tax_rate", DataStore.settings.config.taxRate );
                DataStore.settings.config.roundScale = getIntOr( objectConfig, "round_scale", DataStore.settings.config.roundScale );
                DataStore.settings.config.roundTotal = getIntOr( objectConfig, "round_total", DataStore.settings.config.roundTotal );
                DataStore.settings.config.roundTax = getIntOr( objectConfig, "round_tax", DataStore.settings.config.roundTax );

                errorMessage = "設定データのリスト項目の読み込みに失敗しました";
                // Reads at most nine favorites in file order, skipping entries whose item is
                // missing or empty.
                if(!o.isNull("fav_list")) {
                    JSONArray array = o.getJSONArray("fav_list");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject favObject = array.getJSONObject(i);
                        String s = getStringOr( favObject, "item" );
                        if(!s.equals("")) DataStore.settings.favorites.add( s );
                        if( DataStore.settings.favorites.size() >= 9 ) break;
                    }
                }
                errorMessage = "";
            }
            catch (Exception e) {
                break;
            }

        } while(false);

        // Any error discards partly read values by starting again from defaults, so values from a
        // half-read file are never kept.
        if( !errorMessage.equals("")) {
            DataStore.settings = new Settings();
            MessageHelper.showToast("ERROR : " + errorMessage, false, Toast.LENGTH_SHORT );
        }
        savedSettings = DataStore.settings.copy();
    }



    /**
     * Writes currentDocument as JSON into the data directory unless it matches savedDocument; both
     * must be non-null. When the status prefix or the date code in the file name no longer match
     * the document, the file gets a new name, and the old file is deleted only after the new one
     * is written and closed. savedDocument is replaced by a copy whether or not the write
     * succeeds; a failure shows a toast.
     */
    static void saveDocument( ) {

        // sameContent ignores totals and fileName, so recalculating alone does not cause a write.
        if( DataStore.currentDocument.sameContent(savedDocument) ) return;

        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter pw = null;
        boolean error = true;
        String oldName = "";
        do {
            try {
                JSONObject jsonObject = new JSONObject();

                JSONObject formatObject = new JSONObject();
                formatObject.put("version", 1.00);
                jsonObject.put("format", formatObject);

                JSONObject boObject = new JSONObject();
                // Header fields go under inscription with the same keys loadDocument reads; blank
                // text is omitted and comes back as "".
                putNonEmpty(boObject, "title", DataStore.currentDocument.title);
                putNonEmpty(boObject, "customer1", DataStore.currentDocument.customer1);
                putNonEmpty(boObject, "customer2", DataStore.currentDocument.customer2);
                putNonEmpty(boObject, "honorific", DataStore.currentDocument.honorific);
                putNonEmpty(boObject, "addr1", DataStore.currentDocument.address1);
                putNonEmpty(boObject, "addr2", DataStore.currentDocument.address2);
                putNonEmpty(boObject, "tel", DataStore.currentDocument.tel);
                putNonEmpty(boObject, "date", DataStore.currentDocument.date);
                putNonEmpty(boObject, "person", DataStore.currentDocument.person);
                putNonEmpty(boObject, "multiline", DataStore.currentDocument.multiline);
                putNonEmpty(boObject, "number", DataStore.currentDocument.number);
                putNonEmpty(boObject, "item1", DataStore.currentDocument.itemLine1);
                putNonEmpty(boObject, "item2", DataStore.currentDocument.itemLine2);
                putNonEmpty(boObject, "item3", DataStore.currentDocument.itemLine3);
                putNonEmpty(boObject, "item4", DataStore.currentDocument.itemLine4);
                putNonEmpty(boObject, "item5", DataStore.currentDocument.itemLine5);
                putNonEmpty(boObject, "item6", DataStore.currentDocument.itemLine6);
                putNonEmpty(boObject, "item7", DataStore.currentDocument.itemLine7);
                putNonEmpty(boObject, "item8", DataStore.currentDocument.itemLine8);
                putNonEmpty(boObject, "description", DataStore.currentDocument.description);
                putNonEmpty(boObject, "memo", DataStore.currentDocument.memo);
                // form is written even when empty, because loadDocument reads it with
                // getStringOrDefault.
                putText(boObject, "form", DataStore.currentDocument.formName);
                putInt(boObject, "stamp1", DataStore.currentDocument.stamp1);
                putInt(boObject, "stamp2", DataStore.currentDocument.stamp2);
                putInt(boObject, "company_seal", DataStore.currentDocument.companySeal);

                putInt(boObject, "tax_rate", DataStore.currentDocument.taxRate);
                putInt(boObject, "tax_mode", DataStore.currentDocument.taxMode);
                putInt(boObject, "round_scale", DataStore.currentDocument.roundScale);
                putInt(boObject, "round_total", DataStore.currentDocument.roundTotal);
                putInt(boObject, "round_tax", DataStore.currentDocument.roundTax);
                jsonObject.put("inscription", boObject);

                JSONArray specArray = new JSONArray();

                for (int i = 0; i < DataStore.currentDocument.specs.size(); i++) {
                    JSONObject specObject = new JSONObject();
                    putNonEmpty(specObject, "name", DataStore.currentDocument.specs.get(i).productName);
                    putNonEmpty(specObject, "spec", DataStore.currentDocument.specs.get(i).specification);
                    // A zero price or quantity is omitted, and loadDocument turns the missing
                    // value back into "0".
                    putNonZeroText(specObject, "price", StringHelper.decimalToString(DataStore.currentDocument.specs.get(i).unitPrice));
                    putNonZeroText(specObject, "quantity", StringHelper.decimalToString(DataStore.currentDocument.specs.get(i).quantity));
                    putNonEmpty(specObject, "unit", DataStore.currentDocument.specs.get(i).unit);
                    putNonEmpty(specObject, "description", DataStore.currentDocument.specs.get(i).description);
                    putNonEmpty(specObject, "date", DataStore.currentDocument.specs.get(i).date);
                    putInt(specObject, "tax_rate", DataStore.currentDocument.specs.get(i).taxRate);
                    putInt(specObject, "tax_mode", DataStore.currentDocument.specs.get(i).taxMode);
                    specArray.put(specObject);
                }
                jsonObject.put("specification", specArray);

                // Year, month and day are taken from fixed positions in the date text; if any part
                // is not positive, the fixed fallback code below is used.
                int cy = StringHelper.parseInt(StringHelper.left(DataStore.currentDocument.date, 4));
                int cm = StringHelper.parseInt(StringHelper.mid(DataStore.currentDocument.date, 6, 2));
                int cd = StringHelper.parseInt(StringHelper.mid(DataStore.currentDocument.date, 9, 2));
                String dateString = "21161120";
                if ((cy > 0) && (cm > 0) && (cd > 0)) {
                    // Pads each part with leading zeros into an eight-digit code, e.g. month 3
                    // becomes "03".
                    dateString = StringHelper.right("0000" + cy, 4)
                            + StringHelper.right("00" + cm, 2)
                            + StringHelper.right("00" + cd, 2);
                }

                // Renames when the first character is not the document's status prefix or when the
                // date field of the name differs from dateString; buildFileName keeps the part
                // after the date when it can. An empty fileName throws here and is reported as a
                // failed save.
                if ((DataStore.currentDocument.fileName.charAt(0) != filePrefixes[DataStore.currentDocument.prefixIndex])
                        || ((StringHelper.mid(DataStore.currentDocument.fileName, 3, 8).equals(dateString) == false))) {

                    oldName = DataStore.currentDocument.fileName;
                    DataStore.currentDocument.fileName = buildFileName(DataStore.currentDocument.prefixIndex, dateString, DataStore.currentDocument.fileName);
                } else {
                    oldName = "";
                }

                // The file is written in place, unlike saveSettings, which writes to a temporary
                // file first.
                File file = new File(DataStore.getDataDir() + "/" + DataStore.currentDocument.fileName);
                fw = new FileWriter(file);
                bw = new BufferedWriter(fw);
                pw = new PrintWriter(bw);

                pw.write(jsonObject.toString(4));
                // PrintWriter hides write errors; checkError flushes and reports them.
                if (pw.checkError()) throw new IOException("write failed: " + file);
            }
            catch (Exception e) {
                e.printStackTrace();
                break;
            }
            finally {
                try {
                    if (pw != null) pw.close();
                    if (bw != null) bw.close();
                    if (fw != null) fw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            // The old file is removed only after the write above succeeded, so a failed write
            // leaves the previous file in place.
            if (!oldName.equals("")) {
                File file = new File(DataStore.getDataDir() + "/" + oldName);
                if (file.exists()) file.delete();
            }
            error = false;

        } while (false);

        savedDocument = currentDocument.copy();
        if( error ) MessageHelper.showToast("ERROR : 書類データの保存に失敗しました", false, Toast.LENGTH_SHORT );
    }


    /**
     * Writes settings to setting.tmp and then renames it to overrideName via FileUtils.renameFile,
     * so a failed write never replaces the previous file. Returns early when settings is null, or
     * when it is unchanged from savedSettings and forceSave is false.
     */
    public static void saveSettings( String overrideName) {
        if( settings == null) return;
        if( settings.sameAs(savedSettings) && forceSave == false ) return;

        boolean error = true;
        do {
            FileWriter fw = null;
            BufferedWriter bw = null;
            PrintWriter pw = null;
            try {
                File file;
                JSONObject jsonObject;
                JSONObject objectSetting;

                jsonObject = new JSONObject();

                objectSetting = new JSONObject();
                objectSetting.put("version", 1.00);
                jsonObject.put("format", objectSetting);


                objectSetting = new JSONObject();
                putNonEmpty(objectSetting, "name", DataStore.settings.companyJa.name);
                putNonEmpty(objectSetting, "addr1", DataStore.settings.companyJa.address1);
                putNonEmpty(objectSetting, "addr2", DataStore.settings.companyJa.address2);
                putNonEmpty(objectSetting, "tel", DataStore.settings.companyJa.tel);
                putNonEmpty(objectSetting, "bank", DataStore.settings.companyJa.bank);
                putNonEmpty(objectSetting, "bank2", DataStore.settings.companyJa.bank2);
                putNonEmpty(objectSetting, "description", DataStore.settings.companyJa.description);

                jsonObject.put("company", objectSetting);

                objectSetting = new JSONObject();
                putNonEmpty(objectSetting, "name", DataStore.settings.companyEn.name);
                putNonEmpty(objectSetting, "addr1", DataStore.settings.companyEn.address1);
                putNonEmpty(objectSetting, "addr2", DataStore.settings.companyEn.address2);
                putNonEmpty(objectSetting, "tel", DataStore.settings.companyEn.tel);
                putNonEmpty(objectSetting, "bank", DataStore.settings.companyEn.bank);
                putNonEmpty(objectSetting, "bank2", DataStore.settings.companyEn.bank2);
                putNonEmpty(objectSetting, "description", DataStore.settings.companyEn.description);
                jsonObject.put("company_en", objectSetting);

                objectSetting = new JSONObject();
                putBoolean(objectSetting, "date_check", DataStore.settings.config.dateCheck);
                putBoolean(objectSetting, "line_tax_auto", DataStore.settings.config.lineTaxAuto);
                putBoolean(objectSetting, "hide_single_page", DataStore.settings.config.hideSinglePage);
                putBoolean(objectSetting, "hide_stamp", DataStore.settings.config.hideStamp);

                putBoolean(objectSetting, "pdf_open", DataStore.settings.config.pdfOpen);
                // An empty password writes no key, so loading leaves ownerPass empty.
                if( DataStore.settings.config.ownerPass.length() != 0) {
                    String pass = StringHelper.transcode('c', DataStore.settings.config.ownerPass);
                    putNonEmpty(objectSetting, "owner_pass", pass );
                }

                putBoolean(objectSetting, "no_print", DataStore.settings.config.noPrint);
                putBoolean(objectSetting, "ins_font", DataStore.settings.config.insertFont);
                putBoolean(objectSetting, "key_custom", DataStore.settings.config.keyCustom);
                putBoolean(objectSetting, "loop_edit", DataStore.settings.config.loopEdit);

                putText(objectSetting, "number", DataStore.settings.config.numberFormat);
                putText(objectSetting, "form", DataStore.settings.config.formFileName);

                putInt(objectSetting, "tax_mode", DataStore.settings.config.taxMode);
                putInt(objectSetting, "tax_rate", DataStore.settings.config.taxRate);
                putInt(objectSetting, "round_scale", DataStore.settings.config.roundScale);
                putInt(objectSetting, "round_total", DataStore.settings.config.roundTotal);
                putInt(objectSetting, "round_tax", DataStore.settings.config.roundTax);
                jsonObject.put("config", objectSetting);

                // With no favorites the fav_list key is left out, and loadSettings then keeps an
                // empty list.
                if (DataStore.settings.favorites.size() > 0) {
                    JSONArray arraySetting = new JSONArray();
                    for (int i = 0; i < DataStore.settings.favorites.size(); i++) {
                        objectSetting = new JSONObject();
                        putNonEmpty(objectSetting, "item", DataStore.settings.favorites.get(i));
                        arraySetting.put(objectSetting);
                    }
                    jsonObject.put("fav_list", arraySetting);
                }

                file = new File(getConfDir() + "/setting.tmp");
                fw = new FileWriter(file);
                bw = new BufferedWriter(fw);
                pw = new PrintWriter(bw);

                pw.write(jsonObject.toString(4));
                if (pw.checkError()) throw new IOException("write failed: " + file);
            }
            catch (Exception e) {
                e.printStackTrace();
                break;
            }
            finally {
                try {
                    if (pw != null) pw.close();
                    if (bw != null) bw.close();
                    if (fw != null) fw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            // A failed rename counts as an error like a failed write.
            if (FileUtils.renameFile(getConfDir(), "setting.tmp", overrideName) == false) break;
            error = false;

        } while (false);

        // savedSettings is refreshed in every case; only the toast signals a failure.
        savedSettings = DataStore.settings.copy();
        if( error ) MessageHelper.showToast("ERROR : 設定データの保存に失敗しました", false, Toast.LENGTH_SHORT );
    }

    // Moves the given name to the top of the favorites, dropping the current default form
    public static void addFavorite(String name) {
        // Walks backward so each removal does not shift entries not yet visited. Example:
        // favorites [A, B, C] with the default form stripping to "B". addFavorite("C") removes B
        // and C and gives [C, A]; addFavorite("B") only removes B, giving [A, C]. The list is cut
        // back to nine by dropping its last entry.
        if( settings == null ) return;
        try {
            String current = DialogHelper.stripExtension(settings.config.formFileName);
            for (int i = settings.favorites.size() - 1; i >= 0; i--) {
                String item = settings.favorites.get(i);
                if( item.equals(current) || item.equals(name) ) settings.favorites.remove(i);
            }
            if( !current.equals(name) ) settings.favorites.add(0, name);
            if( settings.favorites.size() > 9 ) settings.favorites.remove(settings.favorites.size() - 1);
        }
        catch (Exception e) {
        }
    }

    /**
     * Opens the app's store listing with an ACTION_VIEW intent. If no app handles it, the
     * exception is ignored and nothing happens.
     */
    public static void openStorePage() {
        try {
            final String appName = "com.example.estilynx";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appName));
            AppActivity.getInstance().startActivity(intent);
        }
        catch(Exception e) {
        }
    }

    /**
     * When true, saveSettings writes even unchanged settings.
     */
    private static boolean forceSave = false;

    /**
     * currentDocument is the document being edited; savedDocument is the copy last saved or
     * loaded, which saveDocument compares against.
     */
    public static Document currentDocument = null;
    public static Document savedDocument = null;

    /**
     * Wraps the file in a content URI from FileProvider, with the package name plus ".provider" as
     * authority, and grants read access to the receiving app. View starts a viewer directly, Open
     * shows a chooser, and Send shares the file with subject as the subject line. Returns false
     * only when an exception occurs, such as a file outside the provider's configured paths or no
     * app to handle the intent.
     */
    public static boolean launchPdfAction(PdfAction action, String fileName, String subject, boolean editMode){

        try {

            File pdfFile = new File(fileName);
            Uri uri = FileProvider.getUriForFile(AppActivity.getInstance(), AppActivity.getInstance().getPackageName() + ".provider", pdfFile);

            Intent intent = null;

            if( action == PdfAction.View ){
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                AppActivity.getInstance().startActivity(intent);
                return true;
            }

            if( action == PdfAction.Open ){
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(uri, "application/pdf");
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent = Intent.createChooser(viewIntent, "「" + pdfFile.getName() + "」 をアプリで開く");
                AppActivity.getInstance().startActivity(intent);
                return true;
            }

            if( action == PdfAction.Send ){
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/pdf");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent = Intent.createChooser(sendIntent, "「" + pdfFile.getName() + "」 を共有");
                AppActivity.getInstance().startActivity(intent);
                return true;
            }
            return true;
        }
        catch(Exception e){
        }

        return false;
    }


    /**
     * Chooses which intent launchPdfAction builds.
     */
    public static enum PdfAction {
        View,
        Open,
        Send
    }

    /**
     * Configuration, data and generated documents live under Estilynx in the app's external files
     * directory (the old top-level Estilynx folder is only copied from); fonts, forms and info live
     * in the app's internal files directory.
     */
    public static String getAppRoot() {
        // No directory is created here, so the folders below this root must exist before files are
        // written into them.
        return AppActivity.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/Estilynx";
    }

    public static String getFilesRoot() {
        return AppActivity.getInstance().getFilesDir().getAbsolutePath();
    }

    public static String getConfDir() {
        return getAppRoot() + "/conf";
    }

    public static String getDataDir() {
        return getAppRoot() + "/data";
    }

    public static String getFontDir() {
        return getFilesRoot() + "/font";
    }

    public static String getDocumentsDir() {
        return getAppRoot() + "/documents";
    }

    public static String getFormDir() {
        return getFilesRoot() + "/form";
    }

    public static String getInfoDir() {
        return getFilesRoot() + "/info";
    }

    public static String getCacheDir() {
        return AppActivity.getInstance().getCacheDir().getAbsolutePath();
    }

    /**
     * Prefers a form file of that name in the conf directory and otherwise falls back to the form
     * directory. The returned path may not exist if neither directory has the file.
     */
    public static String resolveFormPath(String baseName) {
        return ( new File(DataStore.getConfDir() + "/" + baseName).exists() ) ? DataStore.getConfDir() + "/" + baseName :
                DataStore.getFormDir() + "/" + baseName;
    }


    /**
     * statusLabels and filePrefixes are parallel arrays, so one prefixIndex selects both the label
     * and the prefix character.
     */
    public static final String[] statusLabels = {"編集中", "送付済", "完了", "その他"};
    public static final char filePrefixes[] = {'e', 's', 'c', 'o'};

    /**
     * Unknown characters map to 0, so a name without a known prefix is treated as the first
     * status.
     */
    public static int indexOfPrefix(char prefix) {
        for (int i = 0; i < filePrefixes.length; i++) {
            if (prefix == filePrefixes[i]) return i;
        }
        return 0;
    }

    /**
     * A new name uses status 0, the same fixed fallback date code as saveDocument, and a fresh
     * UUID.
     */
    public static String newDocumentFileName(){
        return buildFileName(0, "21161120", "");
    }

    /**
     * The layout is prefix, '-', the eight-character date code, '-', then the rest. The rest of
     * oldName is reused when the character after its date field is '-' and the name has no
     * "(conflict" marker, so a name like e-<code>-x.ejs keeps x.ejs across a status or date
     * change. Otherwise a new random UUID with .ejs is made.
     */
    public static String buildFileName(int prefix, String dateCode, String oldName) {

        String name;
        if( !oldName.equals("") && StringHelper.mid(oldName, 11, 1).equals("-") && (oldName.indexOf("(conflict") < 0)) {
            name = StringHelper.substringFrom(oldName, 12);
        }
        else {
            name = UUID.randomUUID().toString() + ".ejs";
        }

        return filePrefixes[prefix] + "-" + dateCode + "-" + name;
    }

    /**
     * Sanitizes the current title for use as a file name. A blank result falls back to estilynx_
     * plus the date string DialogHelper.formatDateWithSeparator builds with underscores.
     */
    public static String defaultDocumentTitle() {
        String title = StringHelper.sanitizeFileName(currentDocument.title, true);
        if( title.trim().length() == 0 ) title = "estilynx_" + DialogHelper.formatDateWithSeparator(0,0,0, "_");
        return title;
    }

    /**
     * Reads a document from the data directory into a new Document that starts from the current
     * settings. A missing file is not an error and yields that default document under the given
     * name. On failure the partly filled document is still returned, and no toast is shown when
     * isAttach is true.
     */
    static Document loadDocument( String fileName, boolean isAttach) {

        Document doc = new Document();
        doc.fileName = fileName;

        boolean error = true;
        do {
            File file = new File(DataStore.getDataDir() + "/" + fileName);
            try {
                // The status comes from the file name, not from the file contents.
                doc.prefixIndex = indexOfPrefix(fileName.charAt(0));
                // A missing file leaves an empty document without an error
                if (!file.exists()) {
                    error = false;
                    break;
                }

                String jsonString;
                try (InputStream in = new FileInputStream(file) ) {
                    byte[] buff = new byte[in.available()];
                    in.read(buff);
                    jsonString = new String(buff);
                }

                JSONObject o = new JSONObject(jsonString);
                // A missing inscription section leaves boObject null; every getter then returns ""
                // or the default passed in.
                JSONObject boObject = null;

                if(!o.isNull("inscription"))
                    boObject = o.getJSONObject("inscription");

                doc.title = getStringOr(boObject, "title");
                doc.customer1 = getStringOr(boObject, "customer1");
                doc.customer2 = getStringOr(boObject, "customer2");
                doc.honorific = getStringOr(boObject, "honorific");
                doc.address1 = getStringOr(boObject, "addr1");
                doc.address2 = getStringOr(boObject, "addr2");
                doc.tel = getStringOr(boObject, "tel");
                // A file without a date sets date to "", replacing the constructor's default.
                doc.date = getStringOr(boObject, "date");
                doc.person = getStringOr(boObject, "person");
                doc.multiline = getStringOr(boObject, "multiline");
                doc.number = getStringOr(boObject, "number");
                doc.itemLine1 = getStringOr(boObject, "item1");
                doc.itemLine2 = getStringOr(boObject, "item2");
                doc.itemLine3 = getStringOr(boObject, "item3");
                doc.itemLine4 = getStringOr(boObject, "item4");
                doc.itemLine5 = getStringOr(boObject, "item5");
                doc.itemLine6 = getStringOr(boObject, "item6");
                doc.itemLine7 = getStringOr(boObject, "item7");
                doc.itemLine8 = getStringOr(boObject, "item8");
                doc.description = getStringOr(boObject, "description");
                doc.memo = getStringOr(boObject, "memo");
                // form defaults to the document's empty formName and is normalized the same way as
                // the form in settings.
                doc.formName = normalizeFormLabel( getStringOrDefault(boObject, "form", doc.formName) );
                doc.stamp1 = getIntOr(boObject, "stamp1", doc.stamp1);
                doc.stamp2 = getIntOr(boObject, "stamp2", doc.stamp2);
                doc.companySeal = getIntOr(boObject, "company_seal", doc.companySeal);

                doc.taxRate = getIntOr( boObject, "tax_rate", doc.taxRate );
                doc.taxMode = getIntOr( boObject, "tax_mode", doc.taxMode );
                doc.roundScale = getIntOr( boObject, "round_scale", doc.roundScale );
                doc.roundTotal = getIntOr( boObject, "round_total", doc.roundTotal );
                doc.roundTax = getIntOr( boObject, "round_tax", doc.roundTax );

                if(!o.isNull("specification")) {

                    JSONArray array = o.getJSONArray("specification");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject specObject = array.getJSONObject(i);

                        DataStore.SpecLine sp = new DataStore.SpecLine();
                        sp.productName = getStringOr(specObject, "name");
                        sp.specification = getStringOr(specObject, "spec");
                        // A missing price or quantity reads as "0" and is stored as zero. Missing
                        // tax_rate and tax_mode keep 0 and -1, so the row follows the document.
                        sp.setPrice( getStringOrZero(specObject, "price"));
                        sp.setQuantity( getStringOrZero(specObject, "quantity"));
                        sp.unit = getStringOr(specObject, "unit");
                        sp.description = getStringOr(specObject, "description");
                        sp.date = getStringOr(specObject, "date");
                        sp.taxRate = getIntOr(specObject, "tax_rate", sp.taxRate);
                        sp.taxMode = getIntOr(specObject, "tax_mode", sp.taxMode);
                        doc.specs.add(sp);
                    }
                }
                error = false;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);

        if( error && !isAttach ) MessageHelper.showToast("ERROR : 書類データの読み込みに失敗しました", false, Toast.LENGTH_SHORT);
        return doc;
    }

    /**
     * Starts from the locale's number format and then applies the pattern; the cast relies on
     * getNumberInstance returning a DecimalFormat.
     */
    public static DecimalFormat createDecimalFormat(String pattern, Locale locale){

        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        df.applyPattern(pattern);

        return df;
    }

    /**
     * Rewrites a name starting with "納品｜3連" to start with "納請｜3連", and one starting with "見積依頼｜"
     * to start with "依頼｜", keeping the remainder; other names are returned unchanged. loadSettings
     * and loadDocument apply it to the form names they read.
     */
    public static String normalizeFormLabel(String name){
        if( StringHelper.left(name, 5).equals("納品｜3連") ) {
            name = "納請｜3連" + StringHelper.substringFrom(name,6);
        }
        else if( StringHelper.left(name, 5).equals("見積依頼｜") ) {
            name = "依頼｜" + StringHelper.substringFrom(name,6);
        }
        return name;
    }
}
