package tw.gov.ntpc.imc.icare;

/** One permission or setting KioskActivity checks at start; askGrant asks for those not granted. */
public class GrantDetail {
    public int index;
    public boolean check;
    public String title;
    public String message;

    /**
     * Stores the arguments as given; no value is checked.
     */
    public GrantDetail(int index, boolean check, String title, String message) {
        this.index = index;
        this.check = check;
        this.title = title;
        this.message = message;
    }
}
