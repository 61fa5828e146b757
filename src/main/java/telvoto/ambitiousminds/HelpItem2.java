package telvoto.ambitiousminds;

/**
 * A receiver the user must fund, with the bank details to pay into.
 */
public class HelpItem2 {
    String receiver;
    String phone;
    String name;
    String time;
    String accountName;
    String accountNumber;
    String bank;
    String amount;
    String helper;
    String image;

    public HelpItem2(String receiver, String phone, String name, String time, String accountName,
                     String accountNumber, String bank, String amount, String helper, String image){
        this.receiver = receiver;
        this.phone = phone;
        this.name = name;
        this.time = time;
        this.accountName = accountName;
        this.accountNumber = accountNumber;
        this.bank = bank;
        this.amount = amount;
        this.helper = helper;
        this.image = image;
    }

    public String getName(){
        return name;
    }
}
