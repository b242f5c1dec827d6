package unnamed;

/**
 * Stand-in for the phone's SMS billing service. No message is sent: start2() settles at once and
 * getResult() answers 12 (failed), so every purchase stays unpaid. Only a test's own call of
 * answerForTests may make it answer 11 (sent).
 */
public final class SmsSender {

     private static int answer = 12;

     private int result;

     public SmsSender(String number, String text) {
     }

     /** 发送短信(替身：立即失败) */
     public void start2() {
          result = answer;
     }

     /** 0 发送中, 11 成功, 12 失败 */
     public int getResult() {
          return result;
     }

     static void answerForTests(int value) {
          answer = value;
     }
}
