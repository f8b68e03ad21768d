package it.soluzione1.tplmobile._model.enums;

/**
 * Nomi dei file dei dati in memoria:
 * bike
 * park
 * ztl
 */
public enum MemoryDataEnum {
   BIKE("bike"),
   PARK("park"),
   ZTL("ztl");

   /**
    * fileName holds the lowercase name of each in-memory data file.
    */
   public final String fileName;

   MemoryDataEnum(String file) {
      this.fileName = file;
   }
}
