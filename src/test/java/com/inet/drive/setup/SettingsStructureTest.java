/*
 * Asks the Drive structure provider for its configuration page in the order the configuration
 * manager uses: categories, property groups, properties, conditions, then validation. The provider
 * is chosen by type from all registered ConfigStructureProvider instances. Each call reads a
 * ConfigStructureSettings object that carries a leading flag, the locale and two value maps. With
 * the flag false, the Drive category is left out. The third argument holds current values, and the
 * fourth holds the values being saved, which is what validate compares.
 */
package com.inet.drive.setup;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.structure.DriveStructureProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The Drive page of the configuration: the registered structure provider as the configuration manager asks it.
 */
public class SettingsStructureTest
{
    static ConfigStructureProvider provider()
    {
        TestHost.port();
        // Optional.get() throws when no DriveStructureProvider is registered, which fails the test
        // at once.
        return ServerPluginManager.getInstance().get( ConfigStructureProvider.class ).stream().filter( DriveStructureProvider.class::isInstance ).findFirst().get();
    }

    @Test
    public void drivePageShowsTheUserDirectorySettings()
    {
        ConfigStructureProvider provider = provider();
        // The current-values map sets userdirectories.enabled to "true", which the first property
        // is expected to echo as its value.
        ConfigStructureSettings settings = new ConfigStructureSettings( true, Locale.ENGLISH, Map.of( "userdirectories.enabled", "true" ), null );

        Set<ConfigCategory> categories = new HashSet<>();
        provider.addCategoriesTo( categories, "categorygroup.components", false, settings );
        // The provider fills the HashSet, and comparing it with a one-element list asserts that
        // there is exactly one category.
        assertEquals( List.of( "Drive" ), categories.stream().map( ConfigCategory::displayName ).toList() );

        Set<ConfigPropertyGroup> groups = new HashSet<>();
        provider.addPropertyGroupsTo( groups, "category.drive", false, settings );
        assertEquals( List.of( "User Directories" ), groups.stream().map( ConfigPropertyGroup::displayName ).toList() );

        Set<ConfigProperty> properties = new HashSet<>();
        provider.addPropertiesTo( properties, "group.userdirectories", false, settings );
        // Sorted by position so that the first and last properties can be checked whatever order
        // the HashSet gives.
        List<ConfigProperty> sorted = properties.stream().sorted( ( a, b ) -> a.getPosition() - b.getPosition() ).toList();
        assertEquals( "userdirectories.enabled", sorted.get( 0 ).getKey() );
        assertEquals( "Create a home folder for each user", sorted.get( 0 ).getLabel() );
        assertEquals( "true", sorted.get( 0 ).getValue() );
        assertEquals( "userdirectories.guestaccount.enabled", sorted.get( sorted.size() - 1 ).getKey() );

        List<ConfigConditionAction> conditions = new ArrayList<>();
        provider.addConditionsTo( conditions, "category.drive", false, settings );
        assertFalse( conditions.isEmpty() ); // the guest toggle follows the user-directory toggle
    }

    @Test
    public void drivePageNeedsThePlusEdition()
    {
        Set<ConfigCategory> categories = new HashSet<>();
        // The leading flag is false and both maps are null, and with these settings the provider
        // must add no category.
        provider().addCategoriesTo( categories, "categorygroup.components", false, new ConfigStructureSettings( false, Locale.ENGLISH, null, null ) );
        assertTrue( categories.isEmpty() );
    }

    @Test
    public void switchingHomeFoldersOffWhileSomeExistAsksForConfirmation()
    {
        ConfigStructureProvider provider = provider();
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // The scope closes before validate runs; the listing leaves alice with a home folder,
            // so switching the feature off would hide something.
            Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).getChildren(); // alice has a home folder now
        }
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        // The saved values turn userdirectories.enabled to "false" while a home folder exists,
        // which must give exactly one Confirmation message.
        provider.validate( "category.drive", messages, new ArrayList<>(), new ConfigStructureSettings( true, Locale.ENGLISH, null, Map.of( "userdirectories.enabled", "false" ) ) );
        assertEquals( 1, messages.size() );
        assertEquals( ConfigValidationMsg.Type.Confirmation, messages.get( 0 ).type() );
        assertTrue( messages.get( 0 ).message().contains( "no longer see them" ), messages.get( 0 ).message() );

        // no change, no question
        messages.clear();
        // Saving "true" when the feature is already on is no change, so validate must add nothing.
        provider.validate( "category.drive", messages, new ArrayList<>(), new ConfigStructureSettings( true, Locale.ENGLISH, null, Map.of( "userdirectories.enabled", "true" ) ) );
        assertTrue( messages.isEmpty() );
    }
}
