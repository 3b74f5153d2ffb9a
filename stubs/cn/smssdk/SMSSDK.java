package cn.smssdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the SMS verification SDK: it sends no text message. It issues a four-digit code
 * for the phone, which the replacement server checks and which codeSentTo reads as the phone
 * would.
 */
public class SMSSDK {
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final Random random = new Random();

    public static synchronized void getVerificationCode(String country, String phone) {
        codes.put(phone, String.format("%04d", random.nextInt(10000)));
    }

    /** The last code sent to the phone, or null. */
    public static synchronized String codeSentTo(String phone) {
        return codes.get(phone);
    }
}
