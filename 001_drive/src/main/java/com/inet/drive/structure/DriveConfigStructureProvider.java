/*
 * Supplies the configuration UI with a Drive category in the components group, one
 * user-directories property group inside it, and that group's properties, enable conditions and
 * validation. The framework asks for each level by key: categories by group key, property groups
 * by category key, properties by property group key. The same string keys must therefore match
 * across these methods. Validation compares the changed user-directories switch with the live
 * PersistentRootFolder flag. It asks for confirmation when existing home folders are affected.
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
 * Provides the configuration structure of the Drive category with its user directory settings.
 */
public class DriveConfigStructureProvider extends AbstractStructureProvider
{
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroup, boolean isSearch, @Nonnull ConfigStructureSettings context )
    {
        // do nothing
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean isSearch,
                                 @Nonnull ConfigStructureSettings context )
    {
        // The Drive category is offered only under the components group and only when the context
        // reports isPlus().
        if( groupKey.equals( "categorygroup.components" ) && context.isPlus() )
        {
            categories.add( new ConfigCategory( 300, "category.drive",
                                                translate( context, "category.drive" ), "components-drive" ) );
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String category )
    {
        if( category.equals( "category.drive" ) )
        {
            // The icon is resolved relative to this class's package. Class.getResource returns
            // null if the file is absent, as does any other category.
            return getClass().getResource( "drive_48.png" );
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String category, boolean isSearch,
                                     @Nonnull ConfigStructureSettings context )
    {
        if( category.equals( "category.drive" ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 200, "group.userdirectories",
                                                         translate( context, "group.userdirectories" ) ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroup, boolean isSearch,
                                 @Nonnull ConfigStructureSettings context )
    {
        if( propertyGroup.equals( "group.userdirectories" ) )
        {
            // Properties added here are ordered by their number, so the note's order is derived
            // from the current set size. For example, if only the enabled switch is present, the
            // note gets 100 and sits between the switch and the guest-account setting.
            addTo( properties, ConfigKey.USERDIRECTORIES_ENABLED, context );
            // The explanatory note is shown only when LoginManager.isGuestAccount() is false, the
            // same case in which addConditionsTo forces the guest-account setting off.
            if( !LoginManager.isGuestAccount() )
            {
                properties.add(new ConfigProperty(properties.size() * 100,"userdirectoriesguestaccount.label",
                                                  "KeyLabel", translate( context, "label.note" ),
                                                  translate( context, "userdirectories.guest.deactivated" ), null, null));
            }
            addTo( properties, ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED, context );
        }
    }

    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings context )
    {
        // A null category means a global validation run, so it is handled like the Drive category.
        // Any other category skips all checks.
        if( category != null && !category.equals( "category.drive" ) )
        {
            return;
        }

        boolean old = PersistentRootFolder.userDirectoriesEnabled.get();
        Boolean value = context.getChangedValue( ConfigKey.USERDIRECTORIES_ENABLED, Boolean.class );
        // The null check must come first, because comparing with old unboxes value. Unchanged
        // settings produce no message.
        if( value != null && old != value )
        {
            int entries = PersistentRootFolder.getUserHomeFolderMap().size();
            // With no existing home folders there is nothing to warn about, so no confirmation is
            // requested.
            if( entries != 0 )
            {
                // The count of existing home folders is passed as an argument to the translated
                // confirmation text. The key depends on the new value, and the message is bound to
                // the enabled switch's key.
                if( value )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                           translate( context, "userdirectories.deactivate", entries ),
                                                           ConfigKey.USERDIRECTORIES_ENABLED.getKey() ) );
                }
                else
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                           translate( context, "userdirectories.activate", entries ),
                                                           ConfigKey.USERDIRECTORIES_ENABLED.getKey() ) );
                }
            }
        }


    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conitions, String category, boolean isSearch,
                                 @Nonnull ConfigStructureSettings context )
    {
        if( category.equals( "category.drive" ) )
        {
            ConditionGenerator c = new ConditionGenerator();
            // The guest-account setting is enabled only while the user-directories switch equals
            // TRUE.
            conitions.add( c.enableActionFor( c.createCondition()
                                               .property( ConfigKey.USERDIRECTORIES_ENABLED )
                                               .equals()
                                               .value( Boolean.TRUE ),
                                              ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED ) );
            if( !LoginManager.isGuestAccount() )
            {
                // An always-false enable action keeps the guest-account setting disabled whenever
                // LoginManager.isGuestAccount() is false, regardless of the switch.
                conitions.add( c.enableActionFor( c.alwaysFalse(),
                                                  ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED ) );
            }
        }
    }

}
