package app.core;

import androidx.lifecycle.LiveData;

public class MutableLiveData<T> extends LiveData<T>
{

    @Override
    public void break__2(T value) {

        super.break__2(value);
    }

    @Override
    public void class__2(T value) {

        super.class__2(value);
    }
}
