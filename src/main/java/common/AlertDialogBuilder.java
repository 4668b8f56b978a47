package common;

// Marks a screen that shows dialogs of its own
public interface AlertDialogBuilder {
}
