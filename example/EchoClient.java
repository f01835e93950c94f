/*
 * Sends each argument after the first to the echo object named by the IOR string in args[0], and
 * prints each reply on its own line.
 */
import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * Starts this ORB with the system properties as its settings, makes an object of the peer's IOR
 * and echoes each word through the stub.
 */
public class EchoClient {
    public static void main(String[] args) {
        Properties props = new Properties();
        props.putAll(System.getProperties());
        // Set after the copy, so it overrides any ORBClass value among the system properties.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB orb = ORB.init(args, props);
        EchoStub echo = EchoStub.narrow(orb.string_to_object(args[0]));
        for (int i = 1; i < args.length; i++)
            System.out.println(echo.echo(args[i]));
    }
}
