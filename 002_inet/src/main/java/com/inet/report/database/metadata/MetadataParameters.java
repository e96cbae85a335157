/*
 * Holds a parameter list together with a flag telling whether prompts are used; both are set in
 * the constructor and only read afterwards.
 */
package com.inet.report.database.metadata;

import com.inet.report.ParameterList;

public class MetadataParameters {
   private ParameterList parameters;
   private boolean usesPrompts = false;

   public MetadataParameters(boolean usesPrompts, ParameterList parameters) {
      this.usesPrompts = usesPrompts;
      this.parameters = parameters;
   }

   public boolean getUsesPrompts() {
      return this.usesPrompts;
   }

   public ParameterList getParameters() {
      return this.parameters;
   }
}
