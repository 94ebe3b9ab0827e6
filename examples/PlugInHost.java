// A host program's part: loads a plug-in by its class name as a PlugInI and calls execute().
// java -cp target/classes examples/PlugInHost.java PlugInUpdate
public class PlugInHost {

    public static void main(String[] args) throws Exception {
        // args[0] must name a PlugInI class with a public no-argument constructor.
        PlugInI plugIn = (PlugInI) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        plugIn.execute();
    }
}
