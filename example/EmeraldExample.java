/*
 * Command-line example that either listens on a port and prints the present fields of each message
 * it is handed, or connects to a host and sends one NetEvent message per name argument. In listen
 * mode the listener is activated and this class is added as handler, then the main thread blocks.
 * In send mode it waits for the connection, sends, then flushes and shuts down.
 */
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageDispatch;
import com.lorsalix.emerald.message.EmeraldMessageSource;
import com.lorsalix.emerald.message.EmeraldNetEvent;
import com.lorsalix.emerald.message.EmeraldNetEventFields;

/**
 * The library's caller: sends NetEvent messages to a listener that
 * prints them.
 * <pre>
 *   java -cp target/classes example/EmeraldExample.java listen 7070
 *   java -cp target/classes example/EmeraldExample.java send localhost 7070 alpha beta
 * </pre>
 */
public class EmeraldExample implements EmeraldMessageDispatch
{
    public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source)
    {
        System.out.println("Received " + message.headerInfo() + " from " + source);
        for (int i = 0; i < message.numFields(); i++) {
            // Fields whose isPresent flag is false are left out of the printout.
            if (message.fields[i].isPresent)
                System.out.println("  " + message.fields[i].name + " = "
                                   + message.fields[i].getValueString());
        }
    }

    public static void main(String[] args) throws Exception
    {
        EmeraldNetEvent event = new EmeraldNetEvent();

        // Listen takes exactly a port; send needs a host, a port and at least one name, so four or
        // more arguments.
        if (args.length == 2 && args[0].equals("listen")) {
            event.addListener(Integer.parseInt(args[1])).activate();
            event.addHandler(new EmeraldExample());
            System.out.println("Listening on port " + args[1]);
            // Blocks the main thread indefinitely so the process does not return from main.
            Thread.sleep(Long.MAX_VALUE);
        }
        else if (args.length >= 4 && args[0].equals("send")) {
            event.addConnection(args[1], Integer.parseInt(args[2]));
            event.waitForConnectedOutput(100L, 100);
            for (int i = 3; i < args.length; i++) {
                // Each name gets its own message from getMessage, which builds it from the event's
                // template.
                EmeraldMessage message = event.getMessage();
                message.setField(EmeraldNetEventFields.ENEF_observer_name, args[i]);
                message.setField(EmeraldNetEventFields.ENEF_outcome,
                                 EmeraldNetEventFields.ENEF_outcome_Success);
                message.setField(EmeraldNetEventFields.ENEF_IP_protocol,
                                 EmeraldNetEventFields.ENEF_protocol_TCP);
                event.sendMessage(message);
            }
            // Flush comes before shutdown, each given the same limit of 10000.
            event.flush(10000L);
            event.shutdown(10000L);
        }
        else {
            System.err.println("usage: EmeraldExample listen PORT | send HOST PORT NAME...");
            // Status 2 marks a usage error.
            System.exit(2);
        }
    }
}
