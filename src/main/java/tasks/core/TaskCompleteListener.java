package tasks.core;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * One listener for all three outcomes of a task, registered with the success, failure and cancel
 * listeners of each task it watches.
 */
interface TaskCompleteListener
  extends OnSuccessListener<Object>, OnFailureListener, OnCanceledListener
{
}
