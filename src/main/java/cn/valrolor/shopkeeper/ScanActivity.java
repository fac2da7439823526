package cn.valrolor.shopkeeper;

/**
 * Holds the request code BillReturnActivity listens on. It is the file picker code of
 * ReturnDetailDialogView (241); there is no scan screen behind it.
 */
public final class ScanActivity {

    public static final int SCANBOX_REQUESTCODE = 241;

    private ScanActivity() {

    }

}
