package app.action;

// One of the menu's actions
public interface DispatchTarget {

    void dispatch();
}
