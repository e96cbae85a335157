package com.inet.drive.webgui.pluginapi;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Helper to find unused names inside a folder to resolve rename operations.
 */
@InternalApi
public class ResolveRenameHandler {

    /**
     * Matches a name ending in whitespace plus a number in parentheses. For example, "Report (3)"
     * gives group 1 "Report" and group 2 "3".
     */
    private final static Pattern numberedSuffixPattern = Pattern.compile("(.+)\\s\\((\\d+)\\)");

    /**
     * Only a dot followed by word characters counts as an extension. ".pdf" matches, ".my file"
     * does not.
     */
    private final static Pattern extensionPattern = Pattern.compile("\\.\\w+");

    /**
     * Get a name to rename the given entry. If the current name is unused inside the folder, this is returned.
     *
     * @param currentName named to be renamed
     * @param parent parent folder
     * @return a valid unused name for the entry, or the current name if the parent is not a folder
     */
    @Nonnull
    public static String getRenameName(@Nonnull String currentName, @Nonnull DriveEntry parent) {
        if (!parent.hasFeature(Folder.class)) {
            return currentName;
        }
        List<DriveEntry> children;
        // Children are listed with privileged rights, so names the current user cannot see are
        // still avoided.
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            children = parent.executeFeatureNN(Folder.class, Folder::getChildren, ArrayList::new);
        }
        Set<String> names = children.stream().map(DriveEntry::getName).collect(Collectors.toSet());
        // In the root "Drive" folder, the name "Home" is reserved even if no child uses it.
        if (parent.getID().equals("Drive")) {
            names.add("Home");
        }
        if (!names.contains(currentName)) {
            return currentName;
        }
        return getRenameName(currentName, names);
    }

    /**
     * Get a name with a numbered suffix that is not contained in the given names.
     *
     * @param currentName name to be renamed
     * @param names all names to be excluded
     * @return an unused name, or the current name if none was found
     */
    @Nonnull
    public static String getRenameName(@Nonnull String currentName, Set<String> names) {
        // The first candidate suffix is 2 when the name has no number yet. For example,
        // "Report.pdf" becomes "Report (2).pdf".
        BigInteger start = BigInteger.valueOf(2);
        // try to extract base name
        Matcher matcher = numberedSuffixPattern.matcher(currentName);
        String baseName;
        String extension;
        if (matcher.matches()) {
            // there is already a numbered suffix
            start = new BigInteger(matcher.group(2)).add(BigInteger.valueOf(1));
            baseName = matcher.group(1);
            extension = "";
        } else {
            //try to extract file extension
            int dot = currentName.lastIndexOf('.');
            // The check is dot > 0, so a name starting with a dot, such as ".profile", is treated
            // as having no extension.
            if (dot > 0) {
                // there might be extension, if there is test if it is valid
                extension = currentName.substring(dot);
                if (extensionPattern.matcher(extension).matches()) {
                    // valid extension
                    baseName = currentName.substring(0, dot);
                    // numbered suffix could be before the file extension
                    Matcher baseMatcher = numberedSuffixPattern.matcher(baseName);
                    if (baseMatcher.matches()) {
                        // For example, "Report (4).pdf" continues at 5 and gives "Report (5).pdf".
                        start = new BigInteger(baseMatcher.group(2)).add(BigInteger.valueOf(1));
                        baseName = baseMatcher.group(1);
                        // no change of extension
                    }
                } else {
                    // no extension
                    baseName = currentName;
                    extension = "";
                }
            } else {
                // no extension
                baseName = currentName;
                extension = "";
            }
        }
        // find unused name
        BigInteger limit = start.add(BigInteger.valueOf(10000));
        BigInteger current = start;
        while (current.compareTo(limit) < 0) {
            String s = baseName + " (" + current.toString() + ")" + extension;
            if (!names.contains(s)) {
                return s;
            }
            current = current.add(BigInteger.valueOf(1));
        }
        // if fails, return initial name
        return currentName;
    }
}
