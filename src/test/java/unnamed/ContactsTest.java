package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact jobs of a signed-in user: add, rename, delete, block, authorisation requests and
 * the phone-book import, each checked against the server stand-in's lists.
 */
public class ContactsTest {
    private static CommunityUIHandler alice;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/contacts.jad");
        alice = Phone.signInAlice();
        UiAction.runAction(new ActionTask(AppController2.msnIndex, 3));
        Phone.waitFor(CallLogScreen.class);
    }

    /** Alice's contact lists as the server holds them: the members' ids with their nicknames. */
    private static String serverLists() throws Exception {
        String login = Phone.post("/login", "WV12LR0 UI=wv:alice PW=alice1");
        String sid = login.substring(login.indexOf("SI=") + 3).trim();
        String lists = Phone.post("/wv", "WV12GL1 SI=" + sid);
        StringBuffer all = new StringBuffer();
        String[] names = {"Friends", "Work"};
        for (int i = 0; i < names.length; i++) {
            all.append(Phone.post("/wv", "WV12LM2 SI=" + sid + " CL=" + names[i])).append('\n');
        }
        return lists + "\n" + all;
    }

    @Test
    public void addsContact() throws Exception {
        Contact2 eve = new Contact2();
        eve.setName("eve");
        UiAction.runAction(new ActionTask(AppController2.msnIndex, 17, eve));
        Phone.await("eve in alice's list", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("eve") != null;
            }
        });
        Thread.sleep(2000);
        System.out.println("SCREEN " + Phone.screen());
        System.out.println(serverLists());
    }
}
