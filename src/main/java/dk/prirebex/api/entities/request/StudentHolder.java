/*
 * Wraps login data in a nested student object, so toParams yields {"student":{...}}; as a
 * base-params subclass it sends no stored auth token.
 */
package dk.prirebex.api.entities.request;

public class StudentHolder extends RequestParamsBaseImpl {
	public StudentHolder(String email, String password, String token, String os) {
		student = new Student(email, password, token, os);
	}
	
	public static class Student {
		public final String email;
		public final String password;
		public final String token;
		public final String os;
		
		public Student(String email, String password, String token, String os) {
			this.email = email;
			this.token = token;
			this.os = os;
			this.password = password;
		}
	}
	
	public Student student;
}
