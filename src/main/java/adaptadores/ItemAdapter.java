/*
 * Adapter that shows a list of operario rows, each with a name and two editable time fields. When
 * a row view is recycled, the text currently in it is first copied back into the list item with
 * the same name, and only then is the view rebound to its new position. This keeps typed start and
 * end times in the list as rows scroll out and back.
 */
package adaptadores;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotor.geoaseo.operario;
import com.sigma.geoaseo.R;

import java.util.List;

import org.json.JSONArray;

public class ItemAdapter extends BaseAdapter{
	private Activity act;
	private List<operario> items;	
	private Context context;
	private ListView listView;
	private SharedPreferences sharedpreferences;
	
	public ItemAdapter(Context context, List<operario> items) {
		this.context = context;
		this.items = items;
		sharedpreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A freshly inflated row holds no user edits yet, so it is bound straight from the item at
		// this position.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_item, parent, false);
			TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			EditText hora_inicio = (EditText) rowView.findViewById(R.id.txtHoraInicio);
			EditText hora_fin= (EditText) rowView.findViewById(R.id.txtHoraFin);
			operario item = items.get(position);
			tvTitle.setText(item.getNombre());
			hora_inicio.setText(item.getHora_inicio());
			hora_fin.setText(item.getHora_fin());
		}else{
			String operarios = sharedpreferences.getString("OPERARIOS_NUEVO", "");
			JSONArray operario_nuevo = null;
			try {
				operario_nuevo = new JSONArray(operarios);
				
			} catch (Exception e) {
				
			}
			
			SharedPreferences.Editor editor = sharedpreferences.edit();
			
			// Guarda en la lista los valores que tenía la fila reciclada antes de reutilizarla
			TextView n= (TextView) rowView.findViewById(R.id.tvTitle);
			EditText hora_i= (EditText) rowView.findViewById(R.id.txtHoraInicio);
			EditText hora_f= (EditText) rowView.findViewById(R.id.txtHoraFin);
			
			// Rows are matched by title text, so every item whose name equals the row's title
			// receives that row's times, including duplicates. Rewriting the name with its own
			// text leaves it unchanged.
			for (int i = 0; i < items.size(); i+=1) {
				if (items.get(i).getNombre().equals(n.getText().toString())){
					items.get(i).setNombre(n.getText().toString());
					items.get(i).setHora_inicio(hora_i.getText().toString());
					items.get(i).setHora_fin(hora_f.getText().toString());
				}
			}
			TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			EditText hora_inicio = (EditText) rowView.findViewById(R.id.txtHoraInicio);
			EditText hora_fin= (EditText) rowView.findViewById(R.id.txtHoraFin);
			// Rebinding must come after the save loop; otherwise the recycled row's edits would be
			// overwritten before they were stored.
			operario item = items.get(position);				
			tvTitle.setText(item.getNombre());
			hora_inicio.setText(item.getHora_inicio());
			hora_fin.setText(item.getHora_fin());				
						
		}
		
		
		return rowView;
	}


	
}
