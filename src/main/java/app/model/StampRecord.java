package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import sms.nasems.NasemsUtils;

/**
 * One stamp entry. Its own stream format carries a separate version number.
 */
public class StampRecord {
   public int code = -1;
   public String label = "";
   public Date timestamp = null;
   public boolean done = false;
   public int count = 0;

   public void readFrom(ObjectInputStream stream) {
      try {
         // The record version is read to keep the stream aligned, but no field depends on it yet.
         // A failure part-way keeps earlier fields and sets the shared NasemsUtils flag.
         int ver = (Integer)stream.readObject();
         this.code = (Integer)stream.readObject();
         this.label = (String)stream.readObject();
         this.timestamp = (Date)stream.readObject();
         this.done = (Boolean)stream.readObject();
         this.count = (Integer)stream.readObject();
      } catch (Exception e) {
         NasemsUtils.readFailed = true;
      }

   }

   public void writeTo(ObjectOutputStream stream) {
      try {
         // Writes record version 0. Fields must stay in the same order as readFrom.
         stream.writeObject(0);
         stream.writeObject(this.code);
         stream.writeObject(this.label);
         stream.writeObject(this.timestamp);
         stream.writeObject(this.done);
         stream.writeObject(this.count);
      } catch (Exception e) {
      }

   }
}
