/**
 * Contract a host loads by class name and runs through execute.
 */
public interface PlugInI {

    public void execute();

}
