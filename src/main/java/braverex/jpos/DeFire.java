/*
 * Runs a background polling thread that, every 20 ms while either service is active, checks the
 * MrService and BrService for queued data and fires a DataEvent through each service's callback.
 * Services are attached by the two-argument constructor or setsvo and detached by clrsvo. The
 * volatile flags and service fields are shared between caller threads and the polling thread. Once
 * both active flags are false the loop breaks and the thread ends, and setsvo does not start a new
 * one.
 */
package braverex.jpos;

import java.io.File;

import jpos.events.DataEvent;

   class DeFire implements Runnable
   {
     volatile boolean mrActive;
     volatile boolean brActive;
     volatile BrService brso;
     volatile MrService mrso;
     Thread deThread;
     boolean debugOn;
     String ss;

     public DeFire()
     {
       File logFile = new File("jpos.log");
       if(logFile.exists() && logFile.isFile())debugOn = true;
       if(debugOn)System.err.println(" DF --- DeFire cnstr (don't use this one) ");
     }

     public DeFire(MrService mrs, BrService brs)
     {
       File logFile = new File("jpos.log");
       if(logFile.exists() && logFile.isFile())debugOn = true;
       if(debugOn)System.err.println(" DF --- in defire, mrs="+mrs+", brs="+brs);
       // With both services null, no thread starts and both flags stay false, so isInUse reports
       // false.
       if(mrs==null && brs==null)return;
       mrActive = false;
       brActive = false;
       if(mrs!=null && !mrActive) { mrso=mrs; mrActive = true; }
       if(brs!=null && !brActive) { brso=brs; brActive = true; }
       ThreadGroup tgroup = Thread.currentThread().getThreadGroup();
       if(debugOn)System.err.println(" DF --- tGroup: "+tgroup.getName());
       if(debugOn)System.err.println(" DF --- starting... "+mrActive+", "+brActive);
       deThread = new Thread(this);
       deThread.start();
     }

     boolean isInUse()
     {
       if(!brActive && !mrActive)return false;
       return true;
     }

     void clrsvo(boolean mrs, boolean brs)
     {
       if(mrs)mrActive = false;
       if(brs)brActive = false;
       DeviceService.waitx(200);    // give the event thread time to notice
     }

     void setsvo(MrService mrs, BrService brs)
     {
       if(mrs!=null) { mrso=mrs; mrActive = true; }
       if(brs!=null) { brso=brs; brActive = true; }
     }

     public void run()
     {
       int i = 0;

       if(debugOn)System.err.println(" DF --- running... , mrso="+mrso+", brso="+brso+", mr_f/br_f="+mrActive+", "+brActive);

       while(true)
       {
         if(mrActive || brActive)
         {
       try{
         if(mrActive && mrso!=null)
         {
           // An event fires only when data events are on, the device is enabled and not frozen,
           // and the queue start and end differ.
           if(mrso.m_DataEvent && mrso.isDataOk(2) && mrso.m_Enabled &&
              !mrso.m_Freezed && mrso.qStart != mrso.qEnd )
           {
             mrso.getQue();
             i = mrso.allTracks(mrso.kbuf);
             // Clearing m_DataEvent before firing means no further event fires until it is set
             // again, and AutoDisable also disables the device; the allTracks result is passed as
             // the event status.
             mrso.m_DataEvent = false;
             if(mrso.m_AutoDisable)mrso.m_Enabled = false;
             mrso.isDataOk(0);
             mrso.ecb.fireDataEvent(new DataEvent(
             mrso.ecb.getEventSource(),i));
           }
         }
         if(brActive && brso!=null)
         {
           if(brso.m_DataEvent && brso.m_Enabled &&
              !brso.m_Freezed && brso.qStart != brso.qEnd )
           {
             brso.getQue();
             i = brso.allTracks();
             brso.m_DataEvent = false;
             if(brso.m_AutoDisable)brso.m_Enabled = false;
             brso.ecb.fireDataEvent(new DataEvent(
             brso.ecb.getEventSource(),i));
           }
         }
         // The catch sits inside the loop, so a failing handler is logged and polling continues.
         Thread.sleep(20);
         }catch(Exception e){System.err.println(" DeFire running error! "+e);}
         }
         else break;
       }
       if(debugOn)System.err.println(" DF --- closed! ");
     }
   }
