/*
 * Runs a printer output thread for one port. Every 100 ms it takes the next queued block from the
 * printer service's list and writes it with wComm. When the write succeeds it fires an
 * OutputCompleteEvent and advances the list; when the list is empty it calls rmPrn. The pp_f and
 * cr_f flags are changed from other threads through setsvo and clrsvo. The loop runs between
 * po.start(2) and po.stop(2) until the port's stop_w flag is set.
 */
package braverex.jpos;

import java.io.File;
import java.util.Date;

import jpos.events.OutputCompleteEvent;

class PpWrite implements Runnable {
  /**
   * Volatile because setsvo and clrsvo run on caller threads while run() reads these fields.
   */
  volatile boolean           pp_f, cr_f;
  volatile PpService  ppso;
  volatile CrService  crso;
  PortObj   po;
  Thread    wThread;
  boolean   d_f;
  String    ss;
  int       pNum;

  boolean isInUse(){
    if(pp_f || cr_f){
      return true;
    }
    return false;
  }

  void setsvo(PpService ppo, CrService cro) {
    if(ppo != null){
      ppso = ppo;
      pp_f = true;
    }
    if(cro != null){
      crso = cro;
      cr_f = true;
    }
  }

  /**
   * Clears only the flags and keeps the service references; the 200 ms wait gives the 100 ms loop
   * time to see the change.
   */
  void clrsvo(boolean b, boolean c){
    if(b)
      pp_f = false;
    if(c)
      cr_f = false;
    DeviceService.waitx(200);
  }

  public PpWrite() {
    File f = new File("jpos.log");
    if(f.exists() & f.isFile()){
      d_f = true;
    }
    if(d_f) System.err.println(" pw --- PpWrite cntr (don't use this one) ");
  }

  /**
   * The thread starts at once; cr_f stays false until setsvo supplies a cash drawer.
   */
  public PpWrite(PortObj po, PpService svo) {
    File f = new File("jpos.log");
    if(f.exists() & f.isFile()){
      d_f = true;
    }

    this.po   = po;
    this.ppso = svo;

    if(ppso != null){
      pp_f = true;
    }

    pNum = this.po.pNum;

    ThreadGroup tgp = Thread.currentThread().getThreadGroup();
    if(d_f) System.err.println(" pw --- "+tgp.getName());
    if(d_f) System.err.println(" pw --- in PpWrite, pnum="+pNum+", ppso="+ppso);

    wThread = new Thread(this);
    wThread.start();
  }

  public void run() {
    if(d_f) System.err.println(" pw --- in run, ppso="+ppso);

    po.start(2);

    try {
      while(!po.stop_w[pNum]){

        Thread.sleep(100);

        // pp_f is checked again before each step because clrsvo may clear it between steps.
        if(pp_f && ppso != null){

// has data ?
          if(pp_f && ppso.dl.hasMore()){
              
            // A nonzero result leaves the list where it was, so the same block is tried again on
            // the next pass.
            if(pp_f && ppso.wComm(ppso.dl.getData()) == 0){

// no exception, 0 means no error
              if(pp_f) ppso.ecb.fireOutputCompleteEvent(new OutputCompleteEvent(ppso.ecb.getEventSource(), ppso.dl.getID()));

              if(pp_f) ss = String.valueOf(ppso.dl.next());
            }
              
            if(d_f) System.err.println(" pw --- next idx="+ss+", dt="+new Date());
          }
          else {
            if(pp_f) ppso.dl.rmPrn();
          }
        }
        else {
          Thread.sleep(20);
        }
      }
    }catch(Exception e){
      System.err.println( " PpWrite running error! "+e);
    }

    po.stop(2);

    if(d_f) System.err.println(" pw --- PpWrite closed! ");
  }
}
