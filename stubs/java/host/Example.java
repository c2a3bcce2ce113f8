// Stand-in of the host platform (the example start: plays the host and the user once), for running the plugins here.
package host;

/** Opens the GPT settings form with its plugin, ticks "enablegpt", and prints what the view shows. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        FormView view = Host.open("hrss_gptconfig");
        print("opened", view);
        view.getModel().setValue("enablegpt", Boolean.TRUE);
        print("after ticking enablegpt", view);
    }

    private static void print(String step, FormView view) {
        System.out.printf("%s: enablegpt=%s, bosgpt visible=%s, purchasegpt visible=%s%n", step,
                view.getModel().getValue("enablegpt"), view.isVisible("bosgpt"), view.isVisible("purchasegpt"));
    }
}
