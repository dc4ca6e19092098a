/*
 * Plain stand-in for the SMS billing service that ShopScreen pays through. It sends nothing and
 * always answers "unpaid": sendSms returns 2, which ShopScreen shows as 支付失败 (payment failed).
 * Nothing in the program can make it answer paid.
 */
package app.game2;

public final class SmsSender {
    /**
     * The answer sendSms gives: 0 paid, 1 cancelled, 2 failed. No main code writes it; only tests
     * set it, to drive the paid path.
     */
    static byte answer = 2;

    public SmsSender() {
    }

    /**
     * Sends nothing; the number and text are ignored.
     */
    static byte sendSms(String number, String text) {
        return answer;
    }
}
