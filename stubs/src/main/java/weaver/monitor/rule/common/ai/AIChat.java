// Stand-in for the client of the AI chat service (a SaaS application, chosen by its app key):
// logs each question, keeps it in ASKED and answers with a fixed text that quotes it.
package weaver.monitor.rule.common.ai;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weaver.monitor.log.Logger;

public class AIChat {

    public static final List<String> ASKED = new CopyOnWriteArrayList<>();

    private static final Logger logger = Logger.getLogger(AIChat.class);

    private final String appUniqueKey;

    public AIChat(String conversationId, String appUniqueKey) {
        this.appUniqueKey = appUniqueKey;
    }

    public String chatSync(String question) {
        logger.info("ai {} asked {}", appUniqueKey, question);
        ASKED.add(question);
        return "AI stand-in answer to: " + question;
    }
}
