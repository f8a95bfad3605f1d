/**
 * Holds one method that returns the constant 20, with no state.
 */
public class myMethods  
{ 
    int total()
    { 
        return 20; 
    } 
}
