/**
 * Starts its own thread when constructed. That thread checks the static pending flag every 500 ms
 * and, when it is set, clears it and passes launchUrl to GloftPETZ.instance.platformRequest. It
 * swallows every exception and loops forever.
 */
public class IGPServer implements Runnable
{

    public IGPServer()
    {
        (new Thread(this)).start();
    }

    public void run()
    {
        do
            try
            {
                do
                {
                    if(pending)
                        try
                        {
                            pending = false;
                            GloftPETZ.instance.platformRequest(launchUrl);
                        }
                        catch(Exception _ex) { }
                    Thread.sleep(500L);
                } while(true);
            }
            catch(Exception _ex) { }
        while(true);
    }

    static boolean pending;
    static String launchUrl;
}
