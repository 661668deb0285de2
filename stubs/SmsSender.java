/**
 * Stand-in for the SMS billing service, which is not rebuilt here. It sends nothing and answers
 * every request as unpaid. Only a test may set testAnswer to make it answer paid.
 */
public final class SmsSender {

    /** What send answers. false (unpaid) unless a test sets it. */
    public static boolean testAnswer = false;

    public static boolean send(String code, String number) {
        return testAnswer;
    }
}
