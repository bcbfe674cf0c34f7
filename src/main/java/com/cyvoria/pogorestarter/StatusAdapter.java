/*
 * Adapts a list of status rows for a ListView, each with a title, a description and a severity
 * shown as an icon. getView reuses a recycled row view when one is passed and inflates status_row
 * only otherwise. It then fills the row's two text fields and picks the icon from the severity.
 */
package com.cyvoria.pogorestarter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class StatusAdapter extends ArrayAdapter<StatusAdapter.StatusRow>
{
	private Context context;
	/**
	 * The same list that is passed to the superclass; getView reads rows from it by position.
	 */
	private List<StatusRow> statuses = null;

	public static class StatusRow
	{
		public String title;
		public String description;
		public int severity = 0;  // 0 = OK; 1 = Warning, 2 = Error
	}

	public StatusAdapter(Context pContext, int resource, List<StatusRow> pStatuses)
	{
		super(pContext, resource, pStatuses);
		this.context = pContext;
		this.statuses = pStatuses;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflating with attachToRoot false leaves attaching the row to the ListView itself.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.status_row, parent, false);
		}

		StatusRow currentStatus = statuses.get(position);

		// A null entry leaves the recycled view's previous text and icon in place.
		if (currentStatus != null)
		{
			// Obtenemos las referencias de los controles
			TextView titulo = convertView.findViewById(R.id.titulo);
			TextView descripcion = convertView.findViewById(R.id.descripcion);
			ImageView icono = convertView.findViewById(R.id.icono);

			// Cargamos los datos
			titulo.setText(currentStatus.title);
			descripcion.setText(currentStatus.description);

			// Severity 1 shows the warning icon and 2 the cancel icon; 0 or any other value shows
			// the OK icon.
			switch (currentStatus.severity)
			{
				case 1:
					icono.setImageResource(R.drawable.ic_status_warning);
					break;

				case 2:
					icono.setImageResource(R.drawable.ic_status_cancel);
					break;

				default:
					icono.setImageResource(R.drawable.ic_status_ok);
					break;
			}
		}

		// Hemos creado nuestro layout de fila a mano
		// lo devolvemos para que se muestre en el ListView
		return convertView;
	}
}
