package repository;

import androidx.lifecycle.ViewModel;

public abstract class ViewModelFactory extends ViewModel {
}
