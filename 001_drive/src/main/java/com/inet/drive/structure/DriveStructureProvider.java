/*
 * Contributes the drive settings to the configuration structure, step by step down the hierarchy:
 * a drive category under the components group, one user-directories property group inside it, and
 * that group's two properties. The string keys "category.drive" and "group.userdirectories" join
 * these steps, so each must match between the method that creates an entry and the method that
 * fills it. The same category also gets an icon, enabling conditions for the guest-account
 * property, and a validation step. That step asks for confirmation when the user-directories
 * switch changes while user home folders already exist.
 */
package com.inet.drive.structure;

import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.drive.server.persistence.PersistentRootFolder;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config structure provider for the drive configuration
 */
public class DriveStructureProvider extends AbstractStructureProvider
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups,
                           boolean simple,
                           @Nonnull ConfigStructureSettings settings )
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories,
                               @Nonnull String group,
                               boolean simple,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( group.equals( "categorygroup.components" ) )
    {
      // The drive category is added only when settings.isPlus() is true; otherwise none of the
      // drive groups or properties below are reached through this category.
      if( settings.isPlus() )
      {
        // Fixed sort position of the drive category among the component categories.
        int order = 300;
        categories.add( new ConfigCategory( order, "category.drive",
                                            translate( settings, "category.drive" ), "components-drive" ) );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    if( categoryKey.equals( "category.drive" ) )
    {
      // The icon is resolved relative to this class's package; getIconURL in DriveWebApiExtension
      // loads the same resource the same way.
      return getClass().getResource( "drive_48.png" );
    }
    // Every other category falls back to null, meaning no icon from this provider.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups,
                                   @Nonnull String category,
                                   boolean simple,
                                   @Nonnull ConfigStructureSettings settings )
  {
    if( category.equals( "category.drive" ) )
    {
      // This key must match the group name tested in addPropertiesTo, or the group stays empty.
      groups.add( new ConfigPropertyGroup( 200, "group.userdirectories",
                                           translate( settings, "group.userdirectories" ) ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties,
                               @Nonnull String group,
                               boolean simple,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( group.equals( "group.userdirectories" ) )
    {
      addTo( properties, ConfigKey.USERDIRECTORIES_ENABLED, settings );

      // When LoginManager.isGuestAccount() returns false, a note label is shown before the guest
      // setting, and addConditionsTo keeps that setting disabled.
      if( !LoginManager.isGuestAccount() )
      {
        // The sort order comes from the number of properties already in the set; with one property
        // present the order is 100.
        properties.add( new ConfigProperty( properties.size() * 100, "userdirectoriesguestaccount.label",
                                            "KeyLabel",
                                            translate( settings, "label.note" ),
                                            translate( settings, "userdirectories.guest.deactivated" ),
                                            null, null ) );
      }
      addTo( properties, ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED, settings );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nullable String category,
                        @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ArrayList<ConfigConditionAction> actions,
                        @Nonnull ConfigStructureSettings settings )
  {
    // A null category means the whole configuration is being validated, so the drive check runs in
    // that case too.
    if( category == null || category.equals( "category.drive" ) )
    {
      // The persisted value is unboxed to a primitive so it can be compared with the value from
      // the pending change.
      boolean oldAutomaticActivation = (boolean)PersistentRootFolder.userDirectoriesEnabled.get();
      // This is null when the setting was not changed in the current save, and then no
      // confirmation is produced.
      Boolean newAutomaticActivation = settings.getChangedValue( ConfigKey.USERDIRECTORIES_ENABLED, Boolean.class );
      if( newAutomaticActivation != null && oldAutomaticActivation != newAutomaticActivation )
      {
        // Only existing user home folders count; with zero folders the switch changes silently.
        int numberOfExistingDirs = PersistentRootFolder.getUserHomeFolderMap().size();
        if( numberOfExistingDirs != 0 )
        {
          // Both branches add a Confirmation bound to the same key, with the folder count as the
          // message argument; only the translation key differs.
          if( newAutomaticActivation )
          {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                   translate( settings, "userdirectories.deactivate",
                                                              Integer.valueOf( numberOfExistingDirs ) ),
                                                   ConfigKey.USERDIRECTORIES_ENABLED.getKey() ) );
          }
          else
          {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                   translate( settings, "userdirectories.activate",
                                                              Integer.valueOf( numberOfExistingDirs ) ),
                                                   ConfigKey.USERDIRECTORIES_ENABLED.getKey() ) );
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions,
                               String category,
                               boolean simple,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( category.equals( "category.drive" ) )
    {
      ConditionGenerator gen = new ConditionGenerator();
      // The guest-account setting is enabled only while USERDIRECTORIES_ENABLED equals TRUE.
      conditions.add( gen.enableActionFor(
                                           gen.createCondition().property( ConfigKey.USERDIRECTORIES_ENABLED ).equals().value(
                                                                                                                               Boolean.TRUE ),
                                           ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED ) );
      if( !LoginManager.isGuestAccount() )
      {
        // The condition alwaysFalse keeps the guest setting disabled whatever the user-directories
        // value is.
        conditions.add( gen.enableActionFor( gen.alwaysFalse(), ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED ) );
      }
    }
  }
}
