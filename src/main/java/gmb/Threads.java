package gmb;

public final class Threads {

	public static Thread create(Runnable runnable){
		return new Thread(runnable);
	}

}
