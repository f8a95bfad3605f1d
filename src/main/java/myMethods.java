public class myMethods  
{ 
    int total()
    { 
        int a_Value = 20; 
        return a_Value; 
    } 
}
