package telvoto.ambitiousminds;

/**
 * One entry of a help list: who is involved, the amount and when, as the server sent them.
 */
public class HelpItem {
    String email;
    String id;
    String name;
    String time;
    String image;
    String amount;

    public HelpItem(String email, String id, String name, String time, String image, String amount){
        this.email = email;
        this.id = id;
        this.name = name;
        this.time = time;
        this.image = image;
        this.amount = amount;
    }
}
