// A small POS application: it drives one device through the JavaPOS controls, by its jpos.xml name.
// Started as the README shows: java ... example/Example.java CashDrawer (or CashDrawerLAN,
// CashDrawerLPT, LineDisplay).
import jpos.CashDrawer;
import jpos.JposException;
import jpos.LineDisplay;

public class Example {

  public static void main(String[] args) throws Exception {
    String name = args[0];
    if (name.startsWith("CashDrawer")) drawer(name);
    else display(name);
  }

  static void drawer(String name) throws Exception {
    CashDrawer cd = new CashDrawer();
    cd.open(name);
    cd.claim(1000);
    cd.setDeviceEnabled(true);
    cd.openDrawer();
    Thread.sleep(500); // the service polls the drawer every 200 ms
    System.out.println("DrawerOpened: " + cd.getDrawerOpened());
    System.out.println("Close the stand-in's drawer: echo 1 > "
        + System.getenv().getOrDefault("JPOSFLEX_DIR", ".") + "/usbcr");
    cd.waitForDrawerClose(30000, 0, 0, 100);
    System.out.println("DrawerOpened: " + cd.getDrawerOpened());
    cd.setDeviceEnabled(false);
    cd.close();
  }

  static void display(String name) {
    LineDisplay ld = new LineDisplay();
    try {
      ld.open(name);
      ld.claim(1000);
      ld.displayText("Hello", 0);
      System.out.println("displayed: Hello");
    } catch (JposException e) {
      System.out.println(name + " failed: " + e.getErrorCode() + " " + e.getMessage()
          + (e.getOrigException() != null ? ", " + e.getOrigException() : ""));
    }
  }
}
