/*
 * Lets settings screens write to the local settings store through LocalRepository, either one
 * named column at a time or the server and API key together.
 */
package garsavo.scpinas.viewmodel;

import garsavo.scpinas.repository.LocalRepository;

public class SettingsViewModel extends BaseViewModel {

    public SettingsViewModel(LocalRepository repository) {
        super(repository);
    }

    public void update(String column, String value) {
        localRepository().updateSettings(column, value);
    }
    public void updateAll(String server, String apiKey) {
        localRepository().updateAllSettings(server, apiKey);
    }

}
