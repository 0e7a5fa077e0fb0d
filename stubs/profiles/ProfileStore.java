// Stand-in for the strongSwan engine's profile database: the profiles the app saves, kept in
// memory for VpnStateService to look up by name.
package profiles;

import com.rentenix.ikev2.data.VpnProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProfileStore {
    private static final ProfileStore instance = new ProfileStore();
    private final List<VpnProfile> profiles = new CopyOnWriteArrayList<>();

    public static ProfileStore getInstance() {
        return instance;
    }

    public void clear() {
        profiles.clear();
    }

    public void saveProfiles(List<VpnProfile> list) {
        profiles.addAll(list);
    }

    /** The profile of that name; without a name, the first one; null when none matches. */
    public VpnProfile getProfile(String name) {
        for (VpnProfile profile : profiles) {
            if (name == null || name.equals(profile.getName())) return profile;
        }
        return null;
    }
}
