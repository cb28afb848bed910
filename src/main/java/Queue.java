/**
 * Fixed-capacity ring buffer of longs with at least 10 slots. insert writes at tail and remove
 * reads at head, both wrapping around the array, while count tells a full buffer from an empty one
 * when head equals tail. insert drops the value when the buffer is full, and remove and peek
 * return -1 when it is empty.
 */
class Queue {
	private static final int SIZE = 10;
	private long[] data = null;
	private int count = 0;
	private int head = 0;
	private int tail = 0;
	
	public Queue() {
		this(SIZE);
	}
	
	public Queue(int cap) {
		if (cap < SIZE) cap = SIZE;
		
		data = new long[cap];
	}
	
	public boolean empty() {
		if (count == 0) return true;
		return false;
	}
	
	public long size() {
		return count;
	}
	
	public long capacity() {
		return data.length;
	}
	
	public void insert(long num) {
		if (full()) return;
		
		data[tail] = num;
		tail = (tail + 1) % data.length;
		count++;
	}
	
	public long remove() {
		long o = -1;
		if (!empty()) {
			o = data[head];
			
			head = (head + 1) % data.length;
			count--;
		}
		return o;
	}
	
	public long peek() {
		if (empty()) return -1;
		
		return data[head];
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		if (!empty()) {
			sb.append(data[head]);
			for (int i = (head + 1) % data.length;
				i != tail; i = (i + 1) % data.length) {
				sb.append(",").append(data[i]);
			}
		}
		sb.append(']');
		return sb.toString();
	}
	
	private boolean full() {
		if (head == tail && count != 0) return true;
		return false;
	}
}
