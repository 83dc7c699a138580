package braverex.jpos;

import java.io.File;
import java.util.Date;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;

class PpRead implements Runnable 
{
  volatile boolean  pp_f, cr_f;
  volatile PpService ppso;
  volatile CrService crso;

  PortObj   po;
  Thread    rThread; 
  boolean   d_f, uu_f, vv_f, m_error, m_cro, linux_f;
  int       pNum;
  byte[]    uu, vv;

  public PpRead() {
    // initialize
    uu = new byte[]{0,1,0,0};
    vv = new byte[]{0,1,0,0};

    File f = new File("jpos.log");
    if(f.exists() & f.isFile()){
      d_f = true;
    }
    if(d_f) System.err.println(" pr --- PpRead cntr (don't use this one) ");
  }

  public PpRead(PortObj po, PpService svo, CrService cro) {
    // initialize
    uu = new byte[]{0,1,0,0};
    vv = new byte[]{0,1,0,0};

    File f = new File("jpos.log");
    if(f.exists() & f.isFile()){
      d_f = true;
    }

    this.po   = po;
    this.ppso = svo;
    this.crso = cro;
    if(ppso != null){
      pp_f = true;
    }
    if(crso != null){
      cr_f = true;
    }

    pNum = this.po.pNum;

    linux_f = false;
    ThreadGroup tgp = Thread.currentThread().getThreadGroup();
    if(d_f) System.err.println(" pr --- group: "+tgp.getName());

    if(d_f) System.err.println(" pr --- in PpRead, pnum="+pNum);

    rThread = new Thread(this);
    rThread.start();
  }

// cash drawer
  void toAll(int t){
// trigger all containers
    for(int i=0; i<64; i++){
      if(po.crsos[pNum][i] == null) continue;
      if(t == 1){
        po.crsos[pNum][i].m_crOpen = false;
        try {
          po.crsos[pNum][i].ecb.fireStatusUpdateEvent
               (new StatusUpdateEvent(po.crsos[pNum][i].ecb.getEventSource(), CashDrawerConst.CASH_SUE_DRAWERCLOSED));
        }
        catch (Exception e) {
          if(d_f) System.err.println(" toAll error (dc)! "+e);
        }
      }
      else {
        po.crsos[pNum][i].m_crOpen = true;
        try {
          po.crsos[pNum][i].ecb.fireStatusUpdateEvent
               (new StatusUpdateEvent(po.crsos[pNum][i].ecb.getEventSource(), CashDrawerConst.CASH_SUE_DRAWEROPEN));
        }
        catch (Exception e) {
          if(d_f) System.err.println(" toAll error (do)! "+e);
        }
      }
    }
  }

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

  void clrsvo(boolean b, boolean c){
    if(b){
      pp_f = false;
    }
    if(c){
      cr_f = false;
      for(int i=0; i<64; i++){
        if(po.crsos[pNum][i] != null){
          cr_f = true;
          break;
        }
      }
    }
    DeviceService.waitx(200);
  }

  void setlx(boolean bb){
    if(d_f) System.err.println(" pr --- in setlx: "+bb);
    linux_f = bb;
  }

  void fireCRO(boolean bb){

    if(d_f && bb != m_cro){
      System.err.println(" pr ---> in fireCRO: open="+bb+", cr_f="+cr_f+
                ", crso="+crso+", pnum="+pNum+", dt="+new Date());
    }
    if(cr_f && crso != null){
      if(bb && !m_cro){
        toAll(0);
      }
      else if(!bb && m_cro){
        toAll(1);
      }
      m_cro = bb;
      if(d_f) System.err.println(" pr ---> out fireCRO at "+new Date());
    }
  }

// fire status events on changes against the previous status
  void fireSUE(byte[] bb){

    if(d_f) System.err.println(" pr ---> in fireSUE: pp_f="+pp_f+", ppso="+ppso+
              ", cr_f="+cr_f+", crso="+crso+", pnum="+pNum+", bb="+ bb[0] +", dt="+new Date());

    if(cr_f && crso != null && (bb[0]&4) == 4 && ((vv[0]&4) != 4 || vv[1] != 0)){
      toAll(1);
      vv_f = true;
    }

    if(cr_f && crso != null && (bb[0]&4) != 4 && ((vv[0]&4) == 4 || vv[1] != 0)){
      toAll(0);
      vv_f = true;
    }

    if(vv_f){
      vv[0] = bb[0];
      vv[2] = bb[2];
      vv[1] = 0;
      vv_f   = false;
    }

    if(pp_f && ppso != null && (bb[0]&(1<<5)) != 0 && ((uu[0]&(1<<5)) == 0 || uu[1] != 0)){
      ppso.m_CoverOpen = true;
      try {
        ppso.ecb.fireStatusUpdateEvent
             (new StatusUpdateEvent(ppso.ecb.getEventSource(), POSPrinterConst.PTR_SUE_COVER_OPEN));
      }
      catch (Exception e) {
        if(d_f) System.err.println(" pr ---> fireSUE error (co)! "+e);
      }
      uu_f = true;
    }

    if(pp_f && ppso != null && (bb[0]&(1<<5)) == 0 && ((uu[0]&(1<<5)) != 0 || uu[1] != 0)){
      ppso.m_CoverOpen = false;
      try {
        ppso.ecb.fireStatusUpdateEvent
             (new StatusUpdateEvent(ppso.ecb.getEventSource(), POSPrinterConst.PTR_SUE_COVER_OK));
      }
      catch (Exception e) {
        if(d_f) System.err.println(" pr ---> fireSUE error (cc)! "+e);
      }
      uu_f = true;
    }

    if(pp_f && ppso != null && (bb[2]&3) != 0 && ( (uu[2]&3) == 0 || uu[1] != 0)){
      try {
        ppso.ecb.fireStatusUpdateEvent
             (new StatusUpdateEvent(ppso.ecb.getEventSource(), POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
      }
      catch (Exception e) {
        if(d_f) System.err.println(" pr ---> fireSUE error (ne)! "+e);
      }
      uu_f = true;
    }

    if(pp_f && ppso != null && (bb[2]&(3<<2)) != 0 && ((uu[2]&(3<<2)) == 0 || uu[1] != 0 )){
      ppso.m_RecEmpty = true;
      try {
        ppso.ecb.fireStatusUpdateEvent
             (new StatusUpdateEvent(ppso.ecb.getEventSource(), POSPrinterConst.PTR_SUE_REC_EMPTY));
      }
      catch (Exception e) {
        if(d_f) System.err.println(" pr ---> fireSUE error (re)! "+e);
      }
      uu_f = true;
    }
    if(pp_f && ppso != null && (bb[2]&(15)) == 0 && ((uu[2]&(15)) != 0  || uu[1] != 0 )){
      ppso.m_RecEmpty = false;
      try {
        ppso.ecb.fireStatusUpdateEvent
             (new StatusUpdateEvent(ppso.ecb.getEventSource(), POSPrinterConst.PTR_SUE_REC_PAPEROK));
      }
      catch (Exception e) {
        if(d_f) System.err.println(" pr ---> fireSUE error (pg)! "+e);
      }
      uu_f = true;
    }
// renew previous status
    if(uu_f){
      uu[0] = bb[0];
      uu[2] = bb[2];
      uu[1] = 0;
      uu_f = false;
    }
    if(d_f) System.err.println(" pr ---> out fireSUE at "+new Date());
  }

  public void run() {
    int         nob;
    byte[]      buf = new byte[4];

    nob = 0;
    if(d_f) {
      System.err.println(" pr --- in run, pnum="+pNum+
                                   ", stop_r="+po.stop_r[pNum]+", dt="+new Date());
      if(crso != null){
        System.err.println(" cr opcodelen="+crso.m_opCode.length());
      }
      System.err.println(" pr --- pp_f="+pp_f+", cr_f="+cr_f);
      System.err.println(" pr --- ppso="+ppso+", crso="+crso);
      System.err.println(" pr --- gsn_f="+po.gsn_f+", gsn_g="+po.gsn_g);
    }

    po.start(1);

    while(!po.stop_r[pNum]){
      if(po.hold_f[pNum] != 0){
        po.hold_f[pNum] = 2;
        try {
          Thread.sleep(100);
        }
        catch(Exception e){
        }
        continue;
      }

      nob = 0;
      try {

        Thread.sleep(100);

// [1] check comport alive ... for real printer
        if(pp_f && ppso != null && pNum < PortObj.COMEND){

          try {
            if(!po.sp[pNum].sigDSR()){
              nob = po.sis[pNum].available();                     // bytes waiting in the input buffer

              if(d_f) System.err.println(" pr --- sigDSR: error1, nob="+nob);

              if(nob < 1 && m_error){
                nob = -1;
              }

// indicate comport is inactive !!!!
              m_error = true;
              ppso.m_State = JposConst.JPOS_S_BUSY;
              if(ppso.m_vcom && nob == 0){
                po.reConn();
                Thread.sleep(300);
                continue;
              }

            }
            else if(m_error){
              m_error = false;

              ppso.m_State = JposConst.JPOS_S_IDLE;
              ppso.wComm("\u001da\u000f\u001da\u000f");
              if(d_f) System.err.println(" pr --- printer ready at "+new Date());
            }
          }
          catch(Exception e){
            if(d_f) System.err.println(" pr --- sigDSR: error2, "+e);
            m_error = true;
            ppso.m_State = JposConst.JPOS_S_BUSY;
            po.reConn();
            Thread.sleep(300);
            continue;
          }
        }

// [2] fire out events

        po.gsn_g = false;
        if(!po.stop_r[pNum] && po.gsn_f){       // get serial number

          po.gsn_g = true;
          Thread.sleep(100);
        }

        if(po.isLan()){
          nob = po.rLan(buf);
        }
        else if(pNum >= PortObj.COMEND){

          if(linux_f){
            nob = 0;
          }
          else {
            nob = po.rComm(buf);
          }
        }
        else if(cr_f && crso != null && crso.m_opCode.length() == 1){  // just cash drawer

          while( cr_f && crso != null && crso.m_Freezed && !po.stop_r[pNum]){
            Thread.sleep(100);
          }
          if(po.sp[pNum].sigRing()){
            fireCRO(false);
          }
          else {
            fireCRO(true);
          }
        }
        else if(!pp_f && !cr_f){
        }
        else {
          if(po.sis[pNum].available() > 0){
            synchronized(po.sis[pNum]){
              nob = po.sis[pNum].read(buf);                      // check removal or slip events
            }
          }
        }

        if(nob < 1){
          continue;
        }

        if(d_f) System.err.println(" pr --- nob="+nob+", buf[0-3]="+buf[0]+" "+buf[1]+" "+buf[2]+" "+buf[3]+", dt="+new Date());

// ready to fire
        if(!pp_f && !(cr_f && crso.m_opCode.length() > 1) ){
          continue;
        }

        while(pp_f && ppso != null && ppso.m_Freezed && !po.stop_r[pNum]){ // no more fire events
          Thread.sleep(100);
        }
        while(cr_f && crso != null && crso.m_Freezed && !po.stop_r[pNum]){ // no more fire events
          Thread.sleep(100);
        }

        if(nob == 4){
            fireSUE(buf);
        }
        else {
          if(nob > 0) System.err.println(" pr --- data?: "+nob+" = "+ (new String(buf)) );
        }
      }
      catch(Exception e){
        StackTraceElement[] ste = e.getStackTrace();
        System.err.println(" PpRead run error! "+pNum+": "+e+(ste.length > 1 ? "\n "+ste[0]+" "+ste[1] : ""));
      }
    }

    if(d_f) System.err.println(" pr --- PpRead closing... "+pNum);

    po.stop(1);

    if(d_f) System.err.println(" pr --- PpRead closed! "+pNum+", dt="+new Date());
  }
}
