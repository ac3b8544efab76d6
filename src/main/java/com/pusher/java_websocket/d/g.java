package com.pusher.java_websocket.d;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public class g implements c {
   private byte[] a;
   /**
    * Case-insensitive keys: "Host" and "host" are one entry; a later put replaces the value but
    * keeps the first spelling.
    */
   private TreeMap<String, String> b = new TreeMap(String.CASE_INSENSITIVE_ORDER);

   @Override
   public Iterator<String> b() {
      return Collections.unmodifiableSet(this.b.keySet()).iterator();
   }

   @Override
   public String b(String key) {
      // A missing key reads as an empty string, never null.
      String value = (String)this.b.get(key);
      return value == null?"":value;
   }

   @Override
   public byte[] c() {
      return this.a;
   }

   @Override
   public void a(byte[] content) {
      this.a = content;
   }

   @Override
   public void a(String key, String value) {
      this.b.put(key, value);
   }

   @Override
   public boolean c(String key) {
      return this.b.containsKey(key);
   }
}
