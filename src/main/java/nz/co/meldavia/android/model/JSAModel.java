package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * The parent class for all models within an Android application that notifies interested parties of
 * changes to objects, including its self, and includes the ability to save and load the data from
 * internal storage.
 */
public abstract class JSAModel extends JSAModelBaseSerialize implements Serializable {

  /**
   * Used for serializing and de-serializing our classes and to maintain compatibility.
   */
  private static final long serialVersionUID = -3782700165369705457L;

  /**
   * See {@link nz.co.meldavia.android.model.JSAModelBaseSerialize#JSAModelBaseSerialize(android.content.Context)}.
   */
  public JSAModel(Context context) {
    super(context);
  }

  /**
   * Override this to create custom property change events to dispatch.
   */
  protected List<JSATuple<String, Object>> onLoadModelInto(JSAModel originalModel,
      Set<String> dispatchedEvents) {
    // Returning null, as this default does, makes the overriding method below fall back to the
    // JSAModelBaseSerialize behaviour.
    return null;
  }

  /**
   * Delegates to the {@link JSAModel} typed overload and falls back to the super implementation
   * when that returns null.
   */
  @Override
  protected final List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize originalModel,
      Set<String> dispatchedEvents) {
    // The cast assumes originalModel is a JSAModel; any other JSAModelBaseSerialize throws
    // ClassCastException here.
    List<JSATuple<String, Object>> ret = onLoadModelInto((JSAModel)originalModel, dispatchedEvents);
    // Only a null result falls back to super; an empty list is returned as is, so no events are
    // produced.
    return ret == null ? super.onLoadModelInto(originalModel, dispatchedEvents) : ret;
  }

  /**
   * Simple {@link nz.co.meldavia.android.model.JSAModelBaseSerialize.EventDispatchListener}
   * implementation.
   */
  public static class SimpleEventDispatchListener implements EventDispatchListener {

    /**
     * The set of dispatched events.
     */
    private final Set<String> mDispatchedEvents = new HashSet<String>();

    /**
     * Simply adds the property name to the set.
     */
    @Override
    public void addDispatchedEvent(String propertyName) {
      // A set, so a property dispatched several times is recorded once.
      mDispatchedEvents.add(propertyName);
    }

    /**
     * Gets the recorded set of dispatched events.
     */
    @Override
    public Set<String> getDispatchedEvents() {
      // The live set is returned, so callers see later additions and can change it.
      return mDispatchedEvents;
    }
  }

  /**
   * Placed on a listener class to exclude all of its declared methods from processing of
   * {@link nz.co.meldavia.android.model.JSAModel.EventMethod} annotations.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface IgnoreEventMethods {
  }

  /**
   * This annotation is to be placed on methods in derived classes of
   * {@link nz.co.meldavia.android.model.JSAModel}.
   *
   * <p>
   * The annotated method will then be invoked when the event of the supplied value is dispatched
   * from the model.
   *
   * <p>
   * The {@link nz.co.meldavia.android.event.events.JSAPropertyChangeEvent} object that generates
   * this event will be supplied as a parameter to the annotated method.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface EventMethod {

    /**
     * The value of this annotation denotes which event to watch for.
     *
     * @return the event name
     */
    public String[] value();
  }

  /**
   * Source-level marker for methods and fields that are tied to the given events.
   **/
  @Target({ElementType.METHOD, ElementType.FIELD})
  @Retention(RetentionPolicy.SOURCE)
  public @interface Event {

    /**
     * The associated event names.
     *
     * @return one or more event names
     */
    @SuppressWarnings("UnusedDeclaration")
    String[] value();

  }

  /**
   * A class that provides access to protected methods of the model and should only be called by
   * library developers.
   */
  public static class Trojan {

    /**
     * Provides access to the protected {@link #saveModel(OnSaveModelListener)}.
     */
    public static void saveModel(JSAModel model, OnSaveModelListener listener) {
      // NOTE make sure this is not used elsewhere in the code
      model.saveModel(listener);
    }

    /**
     * Provides access to the protected {@link #loadModelInto(OnLoadModelIntoListener)}.
     */
    public static void loadModelInto(JSAModel model, OnLoadModelIntoListener listener) {
      // NOTE make sure this is not used elsewhere in the code
      model.loadModelInto(listener);
    }

    /**
     * Provides access to the protected {@link #loadModelIntoBackground(OnLoadModelIntoListener)}.
     */
    public static void loadModelIntoBackground(JSAModel model, OnLoadModelIntoListener listener) {
      // NOTE make sure this is not used elsewhere in the code
      model.loadModelIntoBackground(listener);
    }

    /**
     * Provides access to the protected {@link #loadModelIntoBackground(long,
     * JSAModelBaseSerialize.OnLoadModelIntoListener)}.
     */
    public static void loadModelIntoBackground(JSAModel model, long delay,
        OnLoadModelIntoListener listener) {
      // NOTE make sure this is not used elsewhere in the code
      model.loadModelIntoBackground(delay, listener);
    }

    /**
     * Provides access to the protected method.
     */
    public static void resetPersistentData(JSAModel model) {
      // NOTE make sure this is not used elsewhere in the code
      model.resetPersistentData();
    }

    /**
     * Provides access to the protected method.
     */
    public static void resetPersistentData(JSAModel model, Set<String> excludableProperties) {
      // NOTE make sure this is not used elsewhere in the code
      model.resetPersistentData(excludableProperties);
    }

    /**
     * Provides access to the protected method.
     */
    public static void registerEventDispatchListener(JSAModel model,
        EventDispatchListener listener) {
      // NOTE make sure this is not used elsewhere in the code
      model.registerEventDispatchListener(listener);
    }

    /**
     * Provides access to the protected method.
     */
    public static void unregisterEventDispatchListener(JSAModel model,
        EventDispatchListener listener) {
      // NOTE make sure this is not used elsewhere in the code
      model.unregisterEventDispatchListener(listener);
    }

    /**
     * Provides access to the protected method.
     */
    public static boolean runOnBackgroundThread(JSAModel model, Runnable toRun) {
      // NOTE make sure this is not used elsewhere in the code
      return model.runOnBackgroundThread(toRun);
    }

  }
}
