package cz.dorvezo.dragdrop;

/**
 * A view whose items can be lifted and dragged.
 */
public interface DragSource {
	/** The controller the source starts its drags with. */
	void setDragController(DragController controller);
}
