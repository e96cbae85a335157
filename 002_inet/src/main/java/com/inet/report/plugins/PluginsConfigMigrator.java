/*
 * Builds the JSON plugin-activation setting from older configuration keys when that setting is not
 * stored yet. It can also grant the execute-all-reports system permission to users and roles that
 * held execute rights on wildcard patterns in the old XML permission data. migrate starts from the
 * default plugin map and overrides entries only for legacy keys that are explicitly present. It
 * then derives an authentication plugin from the login type and stores the map before it touches
 * any permissions.
 */
package com.inet.report.plugins;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.permissions.legacy.PermissionHolder;
import com.inet.permissions.legacy.SystemPermissionParser;
import com.inet.permissions.legacy.SystemPermissions;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;
import com.inet.report.permissions.PermissionChecker;

import java.util.Map;
import java.util.Set;

/**
 * Migrates a anterior config on {@link ConfigKey#PLUGINS_ACTIVATED}.
 */
class PluginsConfigMigrator implements ConfigurationMigrator {

    @SuppressWarnings("unchecked")
    @Override
    public void migrate(Configuration config) {
        // An existing plugin setting is left untouched, so once this method has written it, later
        // runs return here.
        if (isConfigured(config, ConfigKey.PLUGINS_ACTIVATED)) {
            return;
        }
        // Get active plugin default
        String pluginsDefault = ConfigKey.PLUGINS_ACTIVATED.getDefault();
        // A raw map lets Boolean values be put under plugin keys; entries from the default stay
        // unless one of the steps below overwrites them.
        Map pluginsMap = new Json().fromJson(pluginsDefault, Map.class);
        if (isConfigured(config, ConfigKey.ADHOC_ENABLED)) {
            pluginsMap.put("adhoc", Boolean.valueOf(getConfigValue(config, ConfigKey.ADHOC_ENABLED)));
        }
        if (isConfigured(config, ConfigKey.REMOTEINTERFACE_ENABLED)) { //Remote GUI
            pluginsMap.put("remotegui", Boolean.valueOf(getConfigValue(config, ConfigKey.REMOTEINTERFACE_ENABLED)));
        }
        // The scheduler flag controls two plugin entries with the same value.
        if (isConfigured(config, ConfigKey.SCHEDULER_ACTIVATED)) {
            pluginsMap.put("taskplanner", Boolean.valueOf(getConfigValue(config, ConfigKey.SCHEDULER_ACTIVATED)));
            pluginsMap.put("taskplanner.reporting", Boolean.valueOf(getConfigValue(config, ConfigKey.SCHEDULER_ACTIVATED)));
        }
        // This reads through getConfigValue, so an unset login type falls back to the key's
        // default; login types not listed add no authentication entry.
        switch (getConfigValue(config, ConfigKey.PERMISSION_LOGINTYPE)) { //authentication
            case "internal":
            case "external":
                pluginsMap.put("authentication.script", Boolean.TRUE);
                break;
            case "database":
                pluginsMap.put("authentication.database", Boolean.TRUE);
                break;
            case "ldap":
                pluginsMap.put("authentication.ldap", Boolean.TRUE);
                break;
            case "automatic":
                String url = getConfigValue(config, ConfigKey.PERMISSION_LOGINURL).toLowerCase();
                if (url.startsWith("http:")) {
                    pluginsMap.put("authentication.script", Boolean.TRUE);
                } else if (url.startsWith("ldap:")) {
                    pluginsMap.put("authentication.ldap", Boolean.TRUE);
                }
                break;
            default:
                break;
        }
        // The plugin setting is stored before the permission step, so a failure there does not
        // lose it.
        config.put(ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson(pluginsMap));

        // migrate "All Reports" System permission
        if (Boolean.parseBoolean(getConfigValue(config, ConfigKey.PERMISSION_ENABLED))) {
            try {
                // For permission migration read the old xml permission file and the system permissions in new format
                boolean isChanged = false;
                String content = getConfigValue(config, ConfigKey.SYSTEMPERMISSIONS);
                SystemPermissions rights = SystemPermissionParser.readPermissions(content);
                OldPermissionUrlObject obj = OldPermissionXMLUtils.read(getConfigValue(config, ConfigKey.PERMISSION));
                // Only the patterns "*" and "*.rpt" are migrated; every other pattern falls to the
                // default case.
                Set<String> patterns = obj.getPatterns();
                for (String pattern : patterns) {
                    switch (pattern) {
                        case "*":
                        case "*.rpt":
                            Set<String> users = obj.getUserNames(pattern);
                            for (String user : users) {
                                // Bit 1 marks the old execute right: a value of 3 gives 3 & 1 = 1
                                // and grants the permission, while 2 gives 0 and does not.
                                if ((obj.getUserPermission(pattern, user) & 1) > 0) {
                                    rights.addPermission(new PermissionHolder(user, PermissionHolder.TYPE.USER),
                                            PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS);
                                    isChanged = true;
                                }
                            }
                            Set<String> roles = obj.getRoleNames(pattern);
                            for (String role : roles) {
                                if ((obj.getUserPermission(pattern, role) & 1) > 0) {
                                    rights.addPermission(new PermissionHolder(role, PermissionHolder.TYPE.ROLE),
                                            PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS);
                                    isChanged = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Permissions are written back only when at least one grant was added; the
                // original text is passed along with the updated rights.
                if (isChanged) {
                    String newPermissions = SystemPermissionParser.writePermissions(rights, content);
                    config.put(ConfigKey.SYSTEMPERMISSIONS.getKey(), newPermissions);
                }
            } catch (Exception e) {
                // Any failure while reading or writing permissions is only printed, and
                // SYSTEMPERMISSIONS keeps its previous value.
                e.printStackTrace();
            }
        }
    }

    private static boolean isConfigured(Configuration config, ConfigKey key) {
        // Null means the key is not stored; a stored value equal to the default still counts as
        // configured.
        return config.get(key.getKey()) != null;
    }

    private static String getConfigValue(Configuration config, ConfigKey key) {
        // Falls back to the key's default when nothing is stored.
        return config.get(key.getKey(), key.getDefault());
    }
}
