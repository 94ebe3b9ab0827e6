/**
 * Plug-in entry point that opens the update window through a fresh Update.
 */
public class PlugInUpdate implements PlugInI {

    public PlugInUpdate() {
    }
    public void execute(){
        new Update().newUpdateWindow();
    }

}
