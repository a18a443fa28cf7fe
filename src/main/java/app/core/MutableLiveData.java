/*
 * LiveData subclass that makes postValue and setValue public and passes both straight to LiveData.
 */
package app.core;

import androidx.lifecycle.LiveData;

public class MutableLiveData<T> extends LiveData<T>
{

    @Override
    public void postValue(T value) {

        super.postValue(value);
    }

    @Override
    public void setValue(T value) {

        super.setValue(value);
    }
}
