package braverex.jpos;

import java.io.File;
import java.util.LinkedList;

   // List of data packs with their local ids; idx marks the current pack.
   class DataList
   {
     int oid;  // current data pack id for local numeration
     int idx;  // current data pack
     boolean debugOn;   // debug flag
     LinkedList data; // will contain the packets of data
     LinkedList id;   // will contain the pack id's

     public DataList()
     {
       File logFile = new File("jpos.log");
       if(logFile.exists() && logFile.isFile())debugOn = true;
       data = new LinkedList();
       id = new LinkedList();
     }

     public synchronized int add(String str)
     // Add one piece of data.
     // Return value - more than 0 - the data items count in the list
     {
       byte[] d = null;
       // If Cp437 encoding fails, a null pack is still stored and numbered.
       try{d = str.getBytes("Cp437");}catch(Exception e){}
       data.add(d);
       id.add(new Integer(++oid));
       return(data.size());
     }

     public synchronized int add(byte[] d)
     // Add one piece of data.
     // Return value - more than 0 - the data items count in the list
     {
       data.add(d);
       id.add(new Integer(++oid));
       return(data.size());
     }

     public synchronized void rmAdd()
     // Remove last added pack.
     {
       if(data.size()>0)
       {
         data.removeLast();
         id.removeLast();
         // Stepping oid back lets the next add reuse the number of the removed pack.
         oid--;
       }
     }

     public synchronized void rmPrn()
     // Remove the packs before the current one.
     {
       // Nothing has been passed yet when idx is 0, so the list is left as is.
       if(idx<1)return;
       if(debugOn)System.err.println(" d --- idx   "+idx+"  "+data.size());
       if(idx>=data.size())
       {
         data.clear();
         id.clear();
       }
       else
       {
         for(int i = 0; i<idx; i++)
         {
           data.removeFirst();
           id.removeFirst();
         }
       }
       // Packs at idx and later move to the front, so the current pack is at position 0 again.
       idx = 0;
     }

     public synchronized void clear()
     // Clear the list.
     {
       data.clear();
       id.clear();
       // Numbering restarts, so the next added pack gets id 1.
       oid = 0;
       idx = 0;
     }

     public synchronized boolean hasMore()
     // Has unprocessed packets.
     {
       if(idx<data.size()) return(true);
       else return(false);
     }

     public synchronized byte[] getData()
     {
       if(idx<data.size()) return((byte [])data.get(idx));
       else return(null);
     }

     public synchronized int getID()
     {
       // Returns 0 once every pack has been passed; numbered ids start at 1.
       if(idx<id.size())return((Integer)id.get(idx)).intValue();
       else return(0);
     }

     public synchronized int getOID()
     {
       // Like getID, this returns 0 once every pack has been passed.
       if(idx<id.size())return((Integer)id.get(idx)).intValue();
       else return(0);
     }

     public synchronized int next()
     {
       // idx may reach data.size(), meaning every pack has been passed.
       if(idx<data.size()){idx++; return(idx);}
       else
       {
         System.err.println(" d --- idx>cnt in next() ");
         return(0);
       }
     }

     public synchronized int back()
     {
       if(idx>0){idx--; return(idx);}
       else
       {
         System.err.println(" d --- idx<0 in back() ");
         return(0);
       }
     }
   }
