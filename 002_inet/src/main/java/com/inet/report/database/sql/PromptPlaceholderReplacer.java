/*
 * Substitutes prompt and formula placeholders such as {?name} and {@name} in SQL text with their
 * current values, formatted through the given SqlSyntax. replace scans the SQL once with a
 * tokenizer and, at the first placeholder, builds a lookup of all prompt values and of formula
 * values available now. The chaining setters control quoting of string prompts and whether missing
 * prompt values get typed test defaults.
 */
package com.inet.report.database.sql;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.RenderState;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.ast.ElementBorder;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@InternalApi
public class PromptPlaceholderReplacer {
   private SqlSyntax syntax;
   private boolean quoteStringPrompts = true;
   private boolean calledToCheckTableSource;

   public PromptPlaceholderReplacer(SqlSyntax syntax) {
      this.syntax = syntax;
   }

   public PromptPlaceholderReplacer setQuoteStringPrompts(boolean quoteStringPrompts) {
      this.quoteStringPrompts = quoteStringPrompts;
      return this;
   }

   public PromptPlaceholderReplacer setCalledToCheckTableSource(boolean calledToCheckTableSource) {
      this.calledToCheckTableSource = calledToCheckTableSource;
      return this;
   }

   public String replace(String sql, Fields fields) throws ReportException {
      Map<String, PlaceholderValue> promptValues = null;
      // Offset in newSql where the current token starts, kept in step as placeholders are replaced
      // by text of other lengths.
      int pos_ = 0;
      String newSql = sql;
      // Delimiters come back as tokens, so braces, quotes, markers and spaces each arrive alone
      // and their lengths keep pos_ exact.
      StringTokenizer st = new StringTokenizer(sql, "{}'?@ ", true);
      boolean bopen = false;
      boolean bquote = false;

      while(st.hasMoreTokens()) {
         String token = st.nextToken();
         if (token.equals("{")) {
            bopen = true;
         } else {
            if ((token.equals("?") || token.equals("@")) && bopen) {
               String ph = token;

               // position of the closing brace of the placeholder
               int phEnd = pos_ + 1;
               String pn;
               String st2;
               // Collects every token up to the closing brace, spaces included, into the name,
               // leaving phEnd on the brace itself: for "a {?x} b", pos_ is 3 at the marker and
               // phEnd ends at 5.
               for(pn = ""; st.hasMoreTokens() && !(st2 = st.nextToken()).equals("}"); phEnd += st2.length()) {
                  pn = pn + st2;
               }

               // Built lazily, so SQL without placeholders never evaluates prompts or formulas.
               if (promptValues == null) {
                  promptValues = new HashMap();
                  addPromptValues(this.calledToCheckTableSource, fields, promptValues);
                  addFormulaValues(this.calledToCheckTableSource, fields, promptValues);
               }

               // Only the name is lowercased, so a lookup matches a key built as brace, marker,
               // lowercased name, brace.
               PlaceholderValue pv = promptValues.get("{" + ph + pn.toLowerCase() + "}");
               if (pv == null) {
                  throw ReportExceptionFactory.createReportException(ph.equals("?") ? ReportErrorCode.PromptIsUsed : ReportErrorCode.FormulaIsUsed, pn);
               }

               // Formulas whose evaluate time is not 0 are entered as unavailable and cannot be
               // substituted.
               if (!pv.available) {
                  throw ReportExceptionFactory.createReportException(ReportErrorCode.FormulaNotBRR, pn);
               }

               // placeholders inside single quotes are inserted without surrounding SQL quotes
               String pnew;
               // Outside quotes the value is rendered as an SQL literal, except for value type 11
               // with quoting off, which goes in raw; inside quotes single quotes are doubled so
               // the text stays within the literal.
               if (!bquote && (this.quoteStringPrompts || pv.field.getValueType() != 11)) {
                  pnew = ElementBorder.toSqlValue(pv.value, null, this.syntax);
               } else if (bquote) {
                  pnew = pv.value.toString().replace("'", "''");
               } else {
                  pnew = pv.value.toString();
               }

               // Cuts from the opening brace at pos_ - 1 through phEnd: "a {?x} b" with value 5
               // becomes "a 5 b", and pos_ becomes 3 + 1 - 1 = 3, the start of the following
               // space.
               newSql = newSql.substring(0, pos_ - 1) + pnew + newSql.substring(phEnd + 1);
               pos_ += pnew.length() - 1;
               bopen = false;
               continue;
            }

            if (token.equals("'")) {
               // An escaped '' toggles twice and leaves the state unchanged.
               bquote = !bquote;
            }

            bopen = false;
         }

         pos_ += token.length();
      }

      return newSql;
   }

   private static void addFormulaValues(boolean calledToCheckTableSource, Fields fields, Map<String, PlaceholderValue> promptValues) throws ReportException {
      for(int i = 0; i < fields.getFormulaFieldsCount(); ++i) {
         FormulaField ff = fields.getFormulaField(i);

         try {
            // A formula whose evaluation throws ReportException gets no entry, so a placeholder
            // for it fails with FormulaIsUsed.
            if (ff.getEvaluateTime() == 0) {
               Object value = RenderState.evalField(ff, null, null);
               PlaceholderValue val = new PlaceholderValue(ff);
               val.value = value;
               promptValues.put(ff.getPlaceholderName().toLowerCase(), val);
            } else {
               promptValues.put(ff.getPlaceholderName().toLowerCase(), new PlaceholderValue(ff, false));
            }
         } catch (ReportException e) {
         }
      }

   }

   private static void addPromptValues(boolean calledToCheckTableSource, Fields fields, Map<String, PlaceholderValue> promptValues) throws ReportException {
      for(int i = 0; i < fields.getPromptFieldsCount(); ++i) {
         PromptField pf = fields.getPromptField(i);
         PlaceholderValue val = new PlaceholderValue(pf);
         promptValues.put(pf.getPlaceholderName().toLowerCase(), val);
         val.value = pf.getPromptValue();
         // Fallbacks in order: the prompt value, then the first default value when nothing was set
         // and no provider exists, then a typed default when checking the table source, finally an
         // empty string.
         if (val.value == null && !pf.isValueSet() && pf.getDefaultValueProvider() == null && pf.getDefaultValues() != null && pf.getDefaultValues().length > 0) {
            val.value = pf.getDefaultValues()[0].getValue();
         }

         if (calledToCheckTableSource && val.value == null) {
            val.value = defaultValueForType(pf);
         }

         if (val.value == null) {
            if (BaseUtils.isDebug()) {
               BaseUtils.debug("[Database] PromptField:" + pf.getName() + "  No value was set. Flag calledToCheckTableSource is " + calledToCheckTableSource);
            }

            val.value = "";
         }

         // A prompt allowing multiple values always yields an array, a single value wrapped in a
         // one-element array.
         if (pf.getAllowMultipleValues() && !(val.value instanceof Object[])) {
            val.value = new Object[]{val.value};
         }
      }

   }

   private static Object defaultValueForType(Field pf) {
      // The value type is reduced modulo 128, so 139 is treated like 11. Date, time and timestamp
      // defaults use the current time; an unknown type returns null, which addPromptValues turns
      // into an empty string.
      switch (pf.getValueType() % 128) {
         case 6:
         case 7:
            return new Double(0.0);
         case 8:
            return Boolean.FALSE;
         case 9:
            return new Date(System.currentTimeMillis());
         case 10:
            return new Time(System.currentTimeMillis());
         case 11:
         case 14:
            return "test string";
         case 15:
            return new Timestamp(System.currentTimeMillis());
         default:
            if (BaseUtils.isDebug()) {
               String cn = pf.getClass().getSimpleName();
               BaseUtils.debug("[Database] " + cn + ":" + pf.getName() + "  unknown " + cn + " type " + pf.getValueType() + " in set command parameter");
            }

            return null;
      }
   }

   private static class PlaceholderValue {
      private Field field;
      private Object value;
      private boolean available = true;

      public PlaceholderValue(Field f) {
         this.field = f;
      }

      public PlaceholderValue(Field f, boolean available) {
         this.field = f;
         this.available = available;
      }
   }
}
