package gmb.ADR;

/**
 * An address entry.
 */
public class ADR {

	public String email;
	
	public ADR(String email){
		this.email = email;
	}
	
	public String getAddress(){
		return this.email;
	}

}
