package adaptadores;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sigma.geoaseo.R;

import java.util.List;

/**
 * Adapter that shows each ItemBackup as an element and quantity pair in a list_backup row.
 */
public class Listado_backup extends BaseAdapter
{
    private Context context;
    private List<ItemBackup> items;
    private Activity act;
    private SharedPreferences sharedpreferences;
    private ListView listView;


    /**
     * Constructor de clase.
     * @param context Contexto donde esta ubicado el adaptador.
     * @param items Lista de items a colocar en el adaptador
     */
    public Listado_backup(Context context, List<ItemBackup> items)
    {
        this.context = context;
        this.items = items;
        sharedpreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

    }

    /**
     * Retorna el total de items creados.
     */
    @Override
    public int getCount()
    {
        // items must not be null.
        return items.size();
    }

    /**
     * Retorna el item seleccionado por posicion.
     * @param position posicion del item a recibir
     * @return el objeto ItemBackup dentro de una lista
     */
    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Devuelve el id del item seleccionado.
     * @param position posicion del item a devolver
     */
    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it does not stay with an item if the list changes.
        return position;
    }

    /**
     * Metodo que obtienen los datos de los items para asignarlos a las vistas
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView txtElemento;
        TextView txtCantidad;

        // Rows are recycled when convertView is given. Both branches bind the data, otherwise a
        // recycled row would show another item's values.
        View view = convertView;

        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with false applies the parent's layout params without attaching.
            // ListView attaches the row itself.
            view = inflater.inflate(R.layout.list_backup, parent, false);

            txtElemento = (TextView) view.findViewById(R.id.txtElemento);
            txtCantidad = (TextView) view.findViewById(R.id.txtCantidad);

            ItemBackup item = items.get(position);

            txtElemento.setText(item.getElemento());
            txtCantidad.setText(item.getCantidad());

        }
        else
        {

            txtElemento = (TextView) view.findViewById(R.id.txtElemento);
            txtCantidad = (TextView) view.findViewById(R.id.txtCantidad);

            ItemBackup item = items.get(position);

            txtElemento.setText(item.getElemento());
            txtCantidad.setText(item.getCantidad());

        }

        return view;
    }

}
