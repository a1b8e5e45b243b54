/*
 * Image view kept square by its measured width, drawing a white outline over its image along the
 * canvas clip.
 */
package best.app.forsharing.files;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class RectImageView extends ImageView
{
	/**
	 * One stroke paint shared by every instance; its stroke width is left at the default hairline.
	 */
	private static final Paint borderPaint;
	
	static
	{
		borderPaint = new Paint();
		
		RectImageView.borderPaint.setColor(Color.WHITE);
		RectImageView.borderPaint.setStyle(Paint.Style.STROKE);
	}
	
	private final Rect bounds = new Rect();
	
	public RectImageView(final Context context)
	{
		super(context);
	}
	
	public RectImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public RectImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected final void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.getClipBounds(this.bounds);
		
		// Right and bottom are exclusive edges, so 1 is subtracted to keep the outline's last row
		// and column inside the view.
		canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.right - 1, this.bounds.bottom - 1, RectImageView.borderPaint);
	}
	
	@Override
	protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Runs first so the measured width used below is already computed.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		this.setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredWidth()); // Overwrite the height.
	}
}
