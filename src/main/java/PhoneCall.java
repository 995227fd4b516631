/*
 * Runs a phone as a numbered state machine on the inherited state and elapsed fields.
 * startRinging leaves state 0 for ringing state 1, with a Chocolate-driven Customer, or state 2
 * without one; answerPhone turns these into 3 or 5. Ring timeouts, hangUpPhone and finished
 * calls with the caller in state 3 all lead to state 4, which update returns to 0 after 5000 ms.
 */
import javax.microedition.lcdui.Graphics;

class PhoneCall extends Actor
{
	final Customer caller;
	private int ringDuration;
	private boolean timedOut;
	private boolean answerRequested = false;
	private Sprite backdrop;

	public PhoneCall()
	{
		this.setState(0);
		backdrop = AnimationLoader.getAnimation(589913);
		caller = new Customer(4);
	}

	public void startRinging(Chocolate chocolate, int kind)
	{
		StatusText.logWhen(this.state == 0, "startRinging(): Illegal phone state");
		// Ring time is 5000 plus the random value mod 55000, e.g. a draw of 70000 gives 5000 +
		// 15000 = 20000.
		ringDuration = 5000 + MathUtil.nextRandom() % 55000;
		timedOut = false;
		GameCanvas.playBackground(-1, 1);
		if (chocolate != null)
		{
			caller.reset(kind, chocolate, 4, 0);
			this.setState(1);
		}
		else
		{
			this.setState(2);
		}
	}

	public void answerPhone()
	{
		StatusText.logWhen(this.isInCall(), "answerPhone(): Illegal phone state");
		if (this.state == 1)
		{
			this.setState(3);
			caller.setState(3);
		}
		else if (this.state == 2)
		{
			this.setState(5);
		}
	}

	public void hangUpPhone()
	{
		StatusText.logWhen(this.state == 5, "hangUpPhone(): Illegal phone state");
		this.setState(4);
	}

	public int update(int delta)
	{
		super.update(delta);
		if (this.isInCall())
		{
			if (this.elapsed >= this.ringDuration)
			{
				this.timedOut = true;
				this.setState(4);
				this.caller.setState(0);
			}
		}
		else if (this.state == 4)
		{
			if (this.elapsed >= 5000)
				this.setState(0);
		}
		else if (this.state == 3)
		{
			if (!this.caller.isActive())
				this.setState(4);
		}
		return pad;
	}

	private boolean isInCall()
	{
		return this.state == 1 || this.state == 2;
	}

	public void paint(Graphics canvas, int px, int py, boolean selectable)
	{
		if (this.state >= 3)
			this.setAuraVisible(false);
		if (this.getCaller().getState() == 4)
			selectable = false;
		if (backdrop != null)
			backdrop.draw(canvas, px, py);
		super.paint(canvas, px, py, selectable);
		if (this.state >= 3)
			this.setAuraVisible(true);
	}

	protected void paintSprite(Graphics canvas, int px, int py)
	{
		if (!this.isInCall())
			sprite.setFrame(0);
		sprite.paintAdvanced(canvas, px, py, this.isInCall() ? this.elapsed : 0);
	}

	public Customer getCaller()
	{
		return this.caller;
	}

	public void resetState()
	{
	}

	public void setFillings(int fillings)
	{
	}

	public boolean consumeAnswer()
	{
		// Each timeout is consumed once: timedOut is cleared even when no answer was requested,
		// and true comes back only if both were set.
		if (timedOut)
		{
			timedOut = false;
			if (answerRequested)
			{
				answerRequested = false;
				return true;
			}
		}
		return false;
	}

	public void setAnswerRequested(boolean val)
	{
		answerRequested = val;
	}
}
