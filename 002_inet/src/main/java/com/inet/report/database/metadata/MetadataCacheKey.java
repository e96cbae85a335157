/*
 * Cache key that identifies table metadata by data source configuration name, connection URL,
 * catalog, schema and table name. equals compares all five fields null-safely and hashCode sums
 * the hashes of the non-null ones, so equal keys always hash alike.
 */
package com.inet.report.database.metadata;

import com.inet.report.BaseUtils;
import com.inet.report.Datasource;

import java.sql.Connection;

public class MetadataCacheKey {
   private String connectionName = null;
   private String url = null;
   private String catalog = null;
   private String schema = null;
   private String table = null;

   public static MetadataCacheKey create(Datasource datasource, String catalog, String schema, String table) {
      MetadataCacheKey key = new MetadataCacheKey();
      key.connectionName = datasource.getDataSourceConfigurationName();
      key.catalog = catalog;
      key.schema = schema;
      key.table = table;

      // A connection is opened only to read its URL and is closed by try-with-resources; if this
      // fails the error is logged and url stays null, so the key is still returned.
      try (Connection connection = datasource.getConnection()) {
         if (connection != null) {
            key.url = connection.getMetaData().getURL();
         }
      } catch (Throwable ex) {
         BaseUtils.warning("[METADATACACHE] get connection URL failed.");
         BaseUtils.printStackTrace(ex);
      }

      return key;
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof MetadataCacheKey)) {
         return false;
      } else {
         MetadataCacheKey other = (MetadataCacheKey)obj;
         return equalsNullSafe(this.connectionName, other.connectionName) && equalsNullSafe(this.url, other.url) && equalsNullSafe(this.catalog, other.catalog) && equalsNullSafe(this.schema, other.schema) && equalsNullSafe(this.table, other.table);
      }
   }

   private static boolean equalsNullSafe(String str1, String str2) {
      return str1 == null ? str2 == null : str1.equals(str2);
   }

   public int hashCode() {
      // A plain sum is order-independent: swapping the schema and table strings gives the same
      // hash, and equals then tells the keys apart.
      int hash = 0;
      if (this.catalog != null) {
         hash += this.catalog.hashCode();
      }

      if (this.schema != null) {
         hash += this.schema.hashCode();
      }

      if (this.table != null) {
         hash += this.table.hashCode();
      }

      if (this.url != null) {
         hash += this.url.hashCode();
      }

      if (this.connectionName != null) {
         hash += this.connectionName.hashCode();
      }

      return hash;
   }

   public String toString() {
      // Connection and table are always written, even as "null"; the other parts appear only when
      // set, all separated by tabs.
      StringBuilder sb = new StringBuilder();
      sb.append("connection=");
      sb.append(this.connectionName);
      sb.append('\t');
      if (this.url != null) {
         sb.append("url=");
         sb.append(this.url);
         sb.append('\t');
      }

      if (this.catalog != null) {
         sb.append("catalog=");
         sb.append(this.catalog);
         sb.append('\t');
      }

      if (this.schema != null) {
         sb.append("schema=");
         sb.append(this.schema);
         sb.append('\t');
      }

      sb.append("table=");
      sb.append(this.table);
      return sb.toString();
   }
}
