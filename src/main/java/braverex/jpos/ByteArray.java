/*
 * Collects bytes in a growable in-memory buffer through overloads for single values, strings and
 * arrays, then returns them as bytes or as a string. Each int or char written, alone or from an
 * array, keeps only its low 8 bits, so 0x141 and 'A' both add 0x41. Null or empty strings and
 * arrays add nothing.
 */
package braverex.jpos;

import java.io.ByteArrayOutputStream;

// Using ByteArrayOutputStream

class ByteArray {
    ByteArrayOutputStream ba = new ByteArrayOutputStream ();
    
    void append ( byte o) {
        ba.write ( o);
    }
    
    void append ( int o) {
        ba.write ( o);
    }
    
    void append ( char o) {
        ba.write ( o);
    }
    
    void append ( String o) {
        if ( o == null || o.length() < 1) return ;
        
        byte [] b;
        
        // If converting with the named charset throws, the platform default charset is used
        // instead.
        try {
            b = o.getBytes ( "");
        }
        catch ( Exception e) {
            b = o.getBytes ();
        }
        
        int i, l = b.length;
        
        for ( i = 0; i < l; i++) {
            ba.write ( b[i]);
        }
        

    }
    
    void append ( int[] o) {
        if ( o== null || o.length < 1) return ;
        
        int i, l=o.length;
        
        for ( i = 0; i < l; i++) ba.write ( o[i]);
    }
    
    void append ( byte[] o) {
        if ( o == null || o.length < 1) return ;
        
        int i, l = o.length;
        
        for ( i = 0; i < l; i++) ba.write ( o[i]);
        
    }
    
    void append ( char[] o) {
        if ( o == null || o.length < 1) return ;
        
        int i, l = o.length;
        
        for ( i = 0; i < l; i++) ba.write ( o[i]);
        
    }
    
    void clear () {
        ba.reset ();
    }
    
    /**
     * Decodes with the platform default charset; clear empties the buffer so the object can be
     * reused.
     */
    String getString () {
        return ba.toString ();
    }
    
    byte[] getBytes () {
        return ba.toByteArray ();
    }
    
    int length () {
        return ba.size ();
    }
}
