package telvoto.ambitiousminds;

/**
 * An open PH or GH entry: the member shown as its name, the amount and the entry id.
 */
public class GhEntry {
    String fullname;
    String amount;
    String id;

    public GhEntry(String fullname, String amount, String id){
        this.fullname = fullname;
        this.amount = amount;
        this.id = id;
    }
}
