/*
 * Creates the view models the app asks for, and passes every one the same LocalRepository given to
 * the factory.
 */
package garsavo.scpinas.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import garsavo.scpinas.repository.LocalRepository;

public class ViewModelFactory implements ViewModelProvider.Factory  {

    /**
     * Shared by every view model this factory creates.
     */
    private LocalRepository localRepository;

    public ViewModelFactory(LocalRepository repository){
        localRepository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Matches by exact class identity, so a subclass of a listed model is not recognised; any
        // unlisted class gets a plain BaseViewModel, which the unchecked cast returns as T.
        if(modelClass == RegistrationViewModel.class){
            return (T) new RegistrationViewModel(localRepository);
        }else if(modelClass == AttendanceViewModel.class){
            return (T) new AttendanceViewModel(localRepository);
        }else if(modelClass == AttendeeViewModel.class){
            return (T) new AttendeeViewModel(localRepository);
        }else if(modelClass == AuthViewModel.class){
            return (T) new AuthViewModel(localRepository);
        }else if(modelClass == EventViewModel.class){
            return (T) new EventViewModel(localRepository);
        }else if(modelClass == WebDataViewModel.class){
            return (T) new WebDataViewModel(localRepository);
        }else if(modelClass == UploadAttendanceViewModel.class){
            return (T) new UploadAttendanceViewModel(localRepository);
        } else if(modelClass == SettingsViewModel.class){
            return (T) new SettingsViewModel(localRepository);
        }else{
            return (T) new BaseViewModel(localRepository);
        }
    }
}
